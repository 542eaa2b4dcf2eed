/* Stand-in for the host platform: a control of a form. */
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.host.FormView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Forgets the listeners; the plug-ins of a new request register theirs again. */
    public void clearListeners() {
    }

    /** What the user does on the control is a new request of the client. */
    protected void request() {
        if (view instanceof FormView) {
            ((FormView) view).newRequest();
        }
    }

    /** Calls the event on each listener; the view shows a business error as it does for its other events. */
    protected <T> void fire(java.util.List<T> listeners, java.util.function.Consumer<T> event) {
        for (T l : listeners) {
            if (view instanceof FormView) {
                ((FormView) view).guard(() -> event.accept(l));
            } else {
                event.accept(l);
            }
        }
    }

    /** Records on the view what the control now shows. */
    protected void shown(String what) {
        if (view instanceof FormView) {
            ((FormView) view).show(key + ": " + what);
        }
    }
}
