/*
 * Stand-in for the host platform: operations. An operation named in the entity's metadata
 * ("operations": {key: class}) is the application's own: its class runs on the loaded objects;
 * a business error fails the operation with its message. Others are the platform's own.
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
        List<DynamicObject> objects = Store.loadAll(entityNumber, new QFilter[] { new QFilter("id", "in", ids) });
        return executeOperate(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
    }

    /** The operation on these objects (as the page holds them). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        com.alibaba.fastjson.JSONObject ops = Meta.entity(entityNumber).json.getJSONObject("operations");
        String cls = ops == null ? null : ops.getString(operationKey);
        return cls != null ? run(cls, option, java.util.Arrays.asList(objects)) : generic(operationKey, java.util.Arrays.asList(objects));
    }

    /** The platform's own operations on bills: save, submit (A to B), audit (B to C), unaudit (C to A), delete. */
    private static OperationResult generic(String operationKey, List<DynamicObject> objects) {
        OperationResult result = new OperationResult();
        String[] move = { "submit", "A", "B", "audit", "B", "C", "unaudit", "C", "A" };
        for (DynamicObject o : objects) {
            if ("delete".equals(operationKey)) {
                Store.delete(o.getDataEntityType().getMeta(), o.getPkValue());
                continue;
            }
            if ("save".equals(operationKey)) {
                Store.save(o);
                continue;
            }
            for (int i = 0; i < move.length; i += 3) {
                if (move[i].equals(operationKey) && move[i + 1].equals(o.getString("billstatus"))) {
                    o.set("billstatus", move[i + 2]);
                    Store.save(o);
                } else if (move[i].equals(operationKey)) {
                    result.getAllErrorInfo().add(new OperateErrorInfo(o.getString("billno") + ": " + operationKey + " needs status " + move[i + 1]));
                }
            }
        }
        return result;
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
