package kd.fi.fa.business.model;

/**
 * What a closing form returns to its parent: the action the parent should take.
 */
public class ReturnDataBean {

    public enum ActionCode {
        Update, Close, CloseAndUpdate
    }

    private final ActionCode actionCode;

    public ReturnDataBean(ActionCode actionCode) {
        this.actionCode = actionCode;
    }

    public ActionCode getActionCode() {
        return actionCode;
    }

    @Override
    public String toString() {
        // For example "ReturnDataBean(Close)".
        return "ReturnDataBean(" + actionCode + ")";
    }
}
