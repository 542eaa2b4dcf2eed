/* Stand-in for the host platform: whether a data object was read from the database. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** Whether the object came from a push; the stand-in's pushed bills are saved at once. */
    public boolean isPushChanged() {
        return false;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
