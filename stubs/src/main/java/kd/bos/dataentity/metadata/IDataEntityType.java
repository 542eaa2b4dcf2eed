/* Stand-in for the host platform: the type of data objects. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties();
}
