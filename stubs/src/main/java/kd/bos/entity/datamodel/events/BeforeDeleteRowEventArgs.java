/* Stand-in for the host platform: rows of an entry are about to be deleted; a plug-in may refuse. */
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    private kd.bos.entity.property.EntryProp entryProp;

    public BeforeDeleteRowEventArgs(kd.bos.entity.property.EntryProp entryProp, int[] rowIndexs) {
        this(entryProp.getName(), rowIndexs);
        this.entryProp = entryProp;
    }

    public kd.bos.entity.property.EntryProp getEntryProp() {
        return entryProp;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
