/* Stand-in for the host platform: actions sent to the client. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object args);

    void preInvokeControlMethod(String key, String method, Object... args);

    void invokeControlMethod(String key, String method, Object... args);

    /** What the client holds for the control. */
    Object getViewState(String key);
}
