/* Stand-in for the host platform: the objects an operation works on. */
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
