/*
 * Edits a mapping between fields of a target business entity and fields of a source bill, one pair
 * per row of the "colsmap" entry. Clicking the target-field cell opens the field tree of
 * "targetobj", leaving out blacklisted and already-mapped fields. Clicking the source-field cell
 * opens the source bill's field tree, but only when "selecttype" is "0" and a target field is set.
 * Each tree closes into closedCallBack, which routes by action id. The returned JSON is written
 * into the current row, and picking a new target field clears the row's source field. Rows flagged
 * "issysinite" cannot be deleted.
 */
package kd.fi.fa.formplugin.params;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fa.business.billmapping.PageShowHelper;
import kd.fi.fa.business.strategy.FilterStrategy;
import kd.fi.fa.business.strategy.IColsSelectStrategy;
import kd.fi.fa.business.strategy.TypeSelectStategy;
import kd.fi.fa.business.utils.BillFieldMappingBlackListUtils;

/**
 * 单据字段映射 动态表单插件
 *
 */
public class FaBillFieldMappingFormPlugin extends AbstractFormPlugin {
    /** 目标业务实体字段选择弹窗调用标识 */
    private static final String TARGET_OBJ_COL_CB = "targetObjColCB";
    /** 来源单据字段选择弹窗调用标识 */
    private static final String SOURCE_BILL_COL_CB = "sourceBillColCB";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("targetobjcolno", "sourcebillcolno", "buttonap");
    }

    @Override
    public void click(EventObject evt) {
        // Routes by the clicked control's key; keys with no case do nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "targetobjcolno":
                this.clickTargetObjCol(evt);
                break;
            case "sourcebillcolno":
                this.clickSourceBillCol(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id is the one given to the CloseCallBack when each tree page was opened; any
        // other id is ignored.
        String actionId = e.getActionId();
        switch (actionId) {
            case TARGET_OBJ_COL_CB:
                this.targetObjColCloseCallBack(e);
                break;
            case SOURCE_BILL_COL_CB:
                this.sourceBillColCloseCallBack(e);
                break;
            default:
                break;
        }
    }

    /**
     * Deletion is refused when any of the rows to delete is preset.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        IDataModel model = this.getModel();
        // Every row in the batch is checked, and the first preset row cancels the whole delete.
        // For example, deleting rows 2 and 5 when row 5 is preset deletes neither.
        for (int index : e.getRowIndexs()) {
            // A null value counts as not preset, since only Boolean.TRUE matches.
            Boolean isSysInit = (Boolean) model.getValue("issysinite", index);
            if (Boolean.TRUE.equals(isSysInit)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("系统预置数据无法删除。", "FaBillFieldMappingFormPlugin_0", "fi-fa-formplugin"));
                return;
            }
        }
    }

    /**
     * 点击目标业务实体字段
     *
     * @param evt 事件对象
     */
    private void clickTargetObjCol(EventObject evt) {
        DynamicObject targetObj = (DynamicObject) this.getModel().getValue("targetobj");
        // With no target entity chosen the click does nothing and shows no message.
        if (targetObj == null) {
            return;
        }
        String caption = String.format(ResManager.loadKDString("请选择【%s】字段。", "FaBillFieldMappingFormPlugin_1", "fi-fa-formplugin"), targetObj.getString("name"));
        PageShowHelper.showColsTreePage(this.getView(), targetObj.getString("number"), this.buildTargetObjSelectStrategy()
           , new CloseCallBack(this, TARGET_OBJ_COL_CB), caption);
    }

    /**
     * 构造目标业务实体字段选择策略
     *
     * @return 字段选择策略
     */
    protected IColsSelectStrategy buildTargetObjSelectStrategy() {
        // The entity number is the key for both the blacklist lookup and the field tree.
        String targetEntityName = ((DynamicObject) this.getModel().getValue("targetobj")).getString("number");
        // A set, so a field that is both blacklisted and already mapped is added once.
        Set<String> filterFieldSet = new HashSet<>(16);
        // 添加系统级黑名单
        filterFieldSet.addAll(BillFieldMappingBlackListUtils.getBlacklist(targetEntityName));
        // 已经设置过的数据不能再次设置
        DynamicObjectCollection colsMap = this.getModel().getEntryEntity("colsmap");
        for (DynamicObject colMap : colsMap) {
            String targetObjCol = colMap.getString("targetobjcol");
            if (StringUtils.isNotEmpty(targetObjCol)) {
                // A stored value may be a dotted path; only its last segment is added, e.g.
                // "entry.amount" adds "amount".
                String[] splitKey = targetObjCol.split("\\.");
                if (splitKey.length > 1) {
                    targetObjCol = splitKey[splitKey.length - 1];
                }
                filterFieldSet.add(targetObjCol);
            }
        }
        return new FilterStrategy(filterFieldSet, true);
    }

    /**
     * 点击单据字段
     *
     * @param evt 事件对象
     */
    private void clickSourceBillCol(EventObject evt) {
        IDataModel model = this.getModel();
        // Every check and the lookup below use the entry's current row.
        int index = model.getEntryCurrentRowIndex("colsmap");
        String selectType = (String) model.getValue("selecttype", index);
        // Only "0" allows picking a source field; any other value, or null, shows the tip and
        // stops.
        if (!"0".equals(selectType)) {
            String message = ResManager.loadKDString("取值方式非源单字段，无法选择字段名称。", "FaBillFieldMappingFormPlugin_2", "fi-fa-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill");
        if (sourceBill == null) {
            String message = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "FaBillFieldMappingFormPlugin_3", "fi-fa-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        String sourcebilltype = sourceBill.getString("number");
        DynamicObject targetObj = (DynamicObject) model.getValue("targetobj");
        String targetObjtype = targetObj.getString("number");
        String prop = (String) model.getValue("targetobjcol", index);
        // The source field is chosen against the row's target field, so a row without one is
        // refused.
        if (StringUtils.isEmpty(prop)) {
            String message = ResManager.loadKDString("当前行目标业务实体名称为空，请先选择目标业务实体名称。", "FaBillFieldMappingFormPlugin_4", "fi-fa-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        // The property is looked up by the last segment of the stored path in the target entity's
        // metadata. For example, "entry.amount" looks up "amount".
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetObjtype);
        String[] props = prop.split("\\.");
        if (props.length > 1) {
            prop = props[props.length - 1];
        }
        IDataEntityProperty property = dataEntityType.findProperty(prop);
        String caption = String.format(ResManager.loadKDString("请选择【%s】的映射字段。", "FaBillFieldMappingFormPlugin_5", "fi-fa-formplugin")
           , property.getDisplayName().getLocaleValue());
        // The picker strategy is built from that target property, and the property's display name
        // goes into the caption.
        PageShowHelper.showColsTreePage(this.getView(), sourcebilltype
           , new TypeSelectStategy(property), new CloseCallBack(this, SOURCE_BILL_COL_CB), caption);
    }

    /**
     * 目标业务实体字段选择弹窗回调
     *
     * @param e 弹窗关闭事件
     */
    private void targetObjColCloseCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("colsmap");
        // Parsed before any write; an empty result leaves the row as it was.
        JSONArray data = this.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        model.beginInit();
        // Only the first selected item is used: its "id" goes to the value field and its "text" to
        // the shown name.
        JSONObject info = data.getJSONObject(0);
        model.setValue("targetobjcol", info.getString("id"), index);
        model.setValue("targetobjcolno", info.getString("text"), index);
        // 清空来源单据信息
        model.setValue("sourcebillcol", null, index);
        model.setValue("sourcebillcolno", null, index);
        model.endInit();
        // The row's values were set inside beginInit/endInit, and the entry is then refreshed to
        // show them.
        this.getView().updateView("colsmap");
    }

    /**
     * 单据字段选择弹窗回调
     *
     * @param e 弹窗关闭事件
     */
    private void sourceBillColCloseCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("colsmap");
        JSONArray data = this.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        model.beginInit();
        JSONObject info = data.getJSONObject(0);
        // Writes only the source cells; the row's target field is kept.
        model.setValue("sourcebillcol", info.getString("id"), index);
        model.setValue("sourcebillcolno", info.getString("text"), index);
        model.endInit();
        this.getView().updateView("colsmap");
    }

    /**
     * 解析返回数据
     *
     * @param evt 弹窗关闭事件
     *
     * @return JSONArray
     */
    private JSONArray parseReturnData(ClosedCallBackEvent evt) {
        // The data is expected to be a JSON array string. A non-string value or bad JSON ends up
        // in the catch and is rethrown as a KDBizException that carries the cause message and the
        // raw data.
        Object data = evt.getReturnData();
        try {
            return JSON.parseArray((String) data);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s。"
               , "FaBillFieldMappingFormPlugin_6", "fi-fa-formplugin"), e.getMessage(), data));
        }
    }
}
