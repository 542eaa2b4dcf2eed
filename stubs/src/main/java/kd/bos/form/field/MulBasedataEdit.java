/* Stand-in for the host platform: the edit of a multi-valued base-data field. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
