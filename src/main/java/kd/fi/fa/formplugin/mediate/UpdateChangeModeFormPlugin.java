/*
 * Backs the modal dialog opened from the mediate report list to revise a change mode. It limits
 * the change-mode picker to modes whose type matches the "changeType" custom param sent by the
 * caller. When OK is pressed, it insists that a mode is chosen and forwards the caller's "ids"
 * param to the operation as an option variable. After the operation, it returns a map with
 * "success" and "message" keys to the caller and closes itself, so the caller's close callback
 * decides what to show.
 */
package kd.fi.fa.formplugin.mediate;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.enums.changemode.ChangeModeTypeEnum;

/**
 * desc: fa_rpt_updatechangemode 修订变更方式插件
 */
public class UpdateChangeModeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeF7Select would not be called for the changemode field,
        // and the picker would list every mode.
        BasedataEdit changeMode = this.getControl("changemode");
        changeMode.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if ("changemode".equals(name)) {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object changeType = formShowParameter.getCustomParam("changeType");
            String type;
            // A type of "0" selects REDUCE modes. Any other value selects ADD, including a missing
            // param, which String.valueOf turns into "null". The filter is appended to the picker
            // list's own QFilters on "type".
            if ("0".equals(String.valueOf(changeType))) {
                type= ChangeModeTypeEnum.REDUCE.getValue();
            } else {
                type = ChangeModeTypeEnum.ADD.getValue();
            }
            qFilters.add(new QFilter("type", "=", type));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("btnok".equals(operateKey)) {
            Object changeModeObj = this.getModel().getValue("changemode");
            // With no change mode chosen, the operation is cancelled and the dialog stays open,
            // asking for one.
            if (changeModeObj==null) {
                args.setCancel(Boolean.TRUE);
                this.getView().showTipNotification(ResManager.loadKDString("请选择变更方式。", "UpdateChangeModeFormPlugin_2", "fi-fa-formplugin", new Object[]{}));
                return;
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Object ids = parameter.getCustomParam("ids");
            // The ids stay the Base64 string the list built and are handed over under the option
            // variable "ids" for the operation to read.
            op.getOption().setVariableValue("ids", String.valueOf(ids));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("btnok".equals(operateKey)) {
            Map<String, Object> returnData = new HashMap<>(2);
            OperationResult result = args.getOperationResult();
            boolean success = result.isSuccess();
            if (success) {
                returnData.put("success", Boolean.TRUE);
                String message = ResManager.loadKDString("维护成功。", "UpdateChangeModeFormPlugin_0", "fi-fa-formplugin", new Object[]{});
                returnData.put("message", message);
            } else {
                // Every error and validation message is collected and joined with spaces, so
                // errors "A" and "B" give "A B". When there are none, the result's overall message
                // is used so the text is not blank.
                List<String> msg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                if (msg.size() == 0) {
                    msg.add(result.getMessage());
                }
                String errInfo = String.join(" ", msg);
                String errorMsg = String.format(ResManager.loadKDString("维护失败，%s。", "UpdateChangeModeFormPlugin_1", "fi-fa-formplugin", new Object[]{}), errInfo);
                returnData.put("success", Boolean.FALSE);
                returnData.put("message", errorMsg);
            }
            // The data is returned before the view closes so that the parent's closedCallBack
            // receives this map instead of null.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
