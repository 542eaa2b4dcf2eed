/*
 * Stand-in for the host platform: the code-rule parameters of the management centre. The
 * stand-in's settings: the plug-in checks that a used rule is still enabled and clears a number
 * that a failed save leaves; the number is set without marking the data changed; a field change
 * renews the number of any new bill.
 */
package kd.bos.coderule.util;

import java.util.Arrays;
import java.util.List;

public class CodeRuleSystemParam {
    private static final List<String> ON = Arrays.asList("abstract_coderule_plugin.validate_bill_state_for_coderule",
            "abstract_coderule_plugin.clear_billno_if_operate_error");

    public static boolean getMcParam(String key) {
        return ON.contains(key);
    }
}
