/* Stand-in for the host platform: the edit of a user field. */
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}
