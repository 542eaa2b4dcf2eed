/* Stand-in for the host platform: the edit of an org field. */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private boolean onlyLeaves;

    /** Whether the F7 shows only the leaves of the org tree. */
    public void setIsOnlyDisplayOrgLeaves(boolean onlyLeaves) {
        this.onlyLeaves = onlyLeaves;
    }
}
