/* Stand-in for the host platform: the hint a number field shows when the rule gives its number. */
package kd.bos.coderule.opplugin.util;

import kd.bos.form.IFormView;
import kd.bos.host.FormView;

public class FormViewUtil {
    public static void updateEmptyTips(IFormView view, String field) {
        ((FormView) view).show(field + ": hint 保存时自动生成");
    }

    public static void updateLockEmptyTips(IFormView view, String field) {
    }

    public static void clearEmptyTips(IFormView view, String field) {
        ((FormView) view).show(field + ": hint cleared");
    }

    public static void clearLockEmptyTips(IFormView view, String field) {
    }
}
