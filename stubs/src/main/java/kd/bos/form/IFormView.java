/* Stand-in for the host platform: the view of an open form, as its plug-ins see it. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    /** The control of this key on the form, or null when the form has none. */
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    void showMessage(String message);

    void showMessage(String title, String message, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** The caption the form shows. */
    void setFormTitle(kd.bos.dataentity.entity.LocaleString title);

    /** Sends a control's changed metadata to the client. */
    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    /** Shows the whole form anew. */
    void updateView();

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    <T> T getService(Class<T> type);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    /** Runs an operation of the form, as its button would. */
    void invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void setEnable(Boolean enable, String... keys);

    /** Enables or locks fields of an entry row (-1: every row). */
    void setEnable(Boolean enable, int row, String... keys);

    /** The form's id. */
    String getEntityId();

    /** The open view of this page, without its plug-ins; the stand-in keeps none apart. */
    IFormView getViewNoPlugin(String pageId);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    /** The view that showed this one, or null. */
    IFormView getParentView();

    void close();
}
