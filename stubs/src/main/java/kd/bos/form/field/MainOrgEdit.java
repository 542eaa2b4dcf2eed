/* Stand-in for the host platform: the edit of a bill's main org. */
package kd.bos.form.field;

public class MainOrgEdit extends BasedataEdit {
}
