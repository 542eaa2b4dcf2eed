/* Stand-in for the host platform: the view of an open form, as its plug-ins see it. */
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {
    /** The control of this key on the form, or null when the form has none. */
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);
}
