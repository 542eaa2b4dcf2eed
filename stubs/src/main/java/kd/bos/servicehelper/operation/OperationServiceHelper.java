/*
 * Stand-in for the host platform: operations. An operation named in the entity's metadata
 * ("operations": {key: class}) is the application's own: its class runs on the loaded objects;
 * a business error fails the operation with its message.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        String cls = Meta.entity(entityNumber).json.getJSONObject("operations").getString(operationKey);
        return run(cls, option, Store.loadAll(entityNumber, new QFilter[] { new QFilter("id", "in", ids) }));
    }

    /** Runs the application's class of an operation on the objects. */
    public static OperationResult run(String cls, OperateOption option, List<DynamicObject> objects) {
        OperationResult result = new OperationResult();
        try {
            AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) Class.forName(cls).newInstance();
            op.setOption(option);
            op.beginOperationTransaction(new BeginOperationTransactionArgs(objects));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run operation " + cls, e);
        } catch (RuntimeException e) {
            result.getAllErrorInfo().add(new OperateErrorInfo(e.getMessage()));
        }
        return result;
    }
}
