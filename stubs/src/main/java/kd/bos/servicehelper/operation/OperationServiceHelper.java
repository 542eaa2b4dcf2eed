/*
 * Stand-in for the host platform: operations. An operation named in the entity's metadata
 * ("operations": {key: class}) is the application's own: its class runs on the loaded objects;
 * a business error fails the operation with its message.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        String cls = Meta.entity(entityNumber).json.getJSONObject("operations").getString(operationKey);
        try {
            AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) Class.forName(cls).newInstance();
            op.setOption(option);
            op.beginOperationTransaction(new BeginOperationTransactionArgs(
                    Store.loadAll(entityNumber, new QFilter[] { new QFilter("id", "in", ids) })));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run operation " + operationKey + " of " + entityNumber, e);
        } catch (RuntimeException e) {
            result.getAllErrorInfo().add(new OperateErrorInfo(e.getMessage()));
        }
        return result;
    }
}
