/* Stand-in for the host platform: whom to tell when a shown form closes. */
package kd.bos.form;

public class CloseCallBack {
    private final String className;

    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin.getClass().getName();
    }

    public String getClassName() {
        return className;
    }
}
