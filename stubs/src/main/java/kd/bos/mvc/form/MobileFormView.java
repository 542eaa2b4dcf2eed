/* Stand-in for the host platform: the view of a form on a phone. */
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

public interface MobileFormView extends IFormView {
}
