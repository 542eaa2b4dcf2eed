/* Stand-in for the host platform: the data of an open form, as its plug-ins see it. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void batchInsertEntryRow(EntryProp entry, int row, DynamicObjectCollection rows);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** The rows of the entry from start, at most count. */
    DynamicObject[] getEntryEntity(String entryKey, int start, int count);

    int getEntryRowCount(String entryKey);

    /** Appends an empty row; returns its index. */
    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    /** Removes the rows of every entry that hold no value. */
    void clearNoDataRow();

    /** The row of the entry the user works in (-1 when none). */
    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /** Appends this many empty rows to the entry. */
    void batchCreateNewEntryRow(String entryKey, int count);

    /** Values set between beginInit and endInit fire no change events. */
    void beginInit();

    void endInit();

    /** Inserts an empty row at the index; returns the index. */
    int insertEntryRow(String entryKey, int row);
}
