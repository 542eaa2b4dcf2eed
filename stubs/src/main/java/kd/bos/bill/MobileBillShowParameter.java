/* Stand-in for the host platform: a mobile bill to show. */
package kd.bos.bill;

import kd.bos.form.MobileFormShowParameter;

public class MobileBillShowParameter extends MobileFormShowParameter {
}
