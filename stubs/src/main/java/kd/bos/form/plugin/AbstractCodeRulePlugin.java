/* Stand-in for the host platform: the platform's own code-rule plug-in (the product has its own copy). */
package kd.bos.form.plugin;

public class AbstractCodeRulePlugin {
}
