/* Stand-in for the host platform: the card of a row of a mobile list. */
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListCardView extends Container {
}
