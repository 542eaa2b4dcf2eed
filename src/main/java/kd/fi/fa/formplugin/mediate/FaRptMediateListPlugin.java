/*
 * Lets users revise the change mode of several mediate report rows at once. Before the
 * "updatechangemode" operation, it reads the change type of every selected row and cancels unless
 * they share one type, which it stores in the page cache. After the operation succeeds, it opens
 * "fa_rpt_updatechangemode" as a modal dialog and passes it the selected ids, serialized to
 * Base64, and the cached type. When that dialog closes, the map it returns decides which
 * notification is shown and whether the list is refreshed. The page cache carries the type from
 * beforeDoOperation to afterDoOperation, so the second relies on the first having run.
 */
package kd.fi.fa.formplugin.mediate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * desc: fa_rpt_mediate 中介报表列表插件
 */
public class FaRptMediateListPlugin extends AbstractListPlugin {

    /**
     * Used both as the page-cache key and as the custom-param name the dialog reads, so the two
     * must keep the same text.
     */
    private static final String CHANGE_TYPE_CACHE_KEY = "changeType";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("updatechangemode".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
            Set<Object> ids = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                ids.add(selectedRow.getPrimaryKeyValue());
            }
            // Change types come from the database for the selected primary keys, not from the list
            // columns. The set built next collapses duplicates: rows typed 1, 1, 1 give {1} and
            // pass, while rows typed 1 and 0 give {0, 1} and are cancelled.
            DynamicObjectCollection collection = QueryServiceHelper.query("fa_rpt_mediate", "changetype", new QFilter[]{new QFilter("id", "in", ids)});
            Set<Object> changeTypes = collection.stream().map(v -> v.get("changetype")).collect(Collectors.toSet());
            if (changeTypes.size()>1) {
                String msg = ResManager.loadKDString("请选择相同增减类型的数据。", "FaRptMediateListPlugin_0", "fi-fa-formplugin", new Object[]{});
                getView().showErrorNotification(msg);
                args.setCancel(Boolean.TRUE);
                return;
            }else {
                Object[] changeTypeArr = changeTypes.toArray();
                // The single type is stored as a string, so 0 becomes "0". The dialog compares
                // that text with "0" to offer reducing change modes.
                getPageCache().put(CHANGE_TYPE_CACHE_KEY, String.valueOf(changeTypeArr[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("updatechangemode".equals(key)) {
            OperationResult result = args.getOperationResult();
            boolean success = result.isSuccess();
            // A failed operation opens no dialog and leaves the cached type unused.
            if (!success) {
                return;
            }
            // The ids are collected again from the current selection rather than carried over from
            // beforeDoOperation.
            ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
            Set<Object> ids = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                ids.add(selectedRow.getPrimaryKeyValue());
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_rpt_updatechangemode");
            parameter.getCustomParams().put("ids", SerializationUtils.serializeToBase64(ids));
            parameter.getCustomParams().put(CHANGE_TYPE_CACHE_KEY, getPageCache().get(CHANGE_TYPE_CACHE_KEY));
            // The callback action id matches the operation key, which is how closedCallBack
            // recognises this dialog.
            parameter.setCloseCallBack(new CloseCallBack(this, "updatechangemode"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("updatechangemode".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            // A dialog closed without returning data shows no message and only refreshes the list.
            if (returnData==null) {
                getView().invokeOperation("refresh");
                return;
            }
            Object successObj = returnData.get("success");
            // Parsing through String.valueOf accepts both Boolean.TRUE and "true". A missing key
            // becomes "null", which counts as failure.
            boolean success    = Boolean.parseBoolean(String.valueOf(successObj));

            String message = String.valueOf(returnData.get("message"));
            if (success) {
                getView().showSuccessNotification(message);
                getView().invokeOperation("refresh");
            } else {
                // Failure leaves the list unrefreshed and shows the dialog's message.
                getView().showErrorNotification(message);
            }
        }
    }
}
