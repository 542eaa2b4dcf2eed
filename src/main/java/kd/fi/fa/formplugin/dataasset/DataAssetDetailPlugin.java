/*
 * Drives a form that either adds detail rows to a data asset or disables existing ones, chosen by
 * the "operationKey" custom parameter. afterBindData sets up the chosen mode, loads rows in
 * disable mode, stores the original row ids in the page cache and sets the unit field. In add
 * mode, a successful "confirmmodify" operation leads afterDoOperation to check effective times and
 * then call confirmModify, which saves the details and updates the asset. In disable mode, click
 * checks the selection and calls confirmDisable, which updates row status by SQL and then updates
 * the asset. Both write paths run in a new transaction that is rolled back on any Throwable, and
 * both pass the parsed "lastModifyTime" to DataAssetUtil.updateDataAsset.
 */
package kd.fi.fa.formplugin.dataasset;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.dataasset.DataAssetUtil;
import kd.fi.fa.business.dataasset.DetailStatusEnum;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * Description :数据资产明细页面控制类.
 */
public class DataAssetDetailPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(DataAssetDetailPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these three controls are routed to click().
        this.addClickListeners("btnok", "btnokdisable", "viewlist");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //初始化参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The id is read through String.valueOf, so a missing parameter becomes the text "null"
        // and Long.valueOf throws NumberFormatException.
        Long dataAssetId = Long.valueOf(String.valueOf(formShowParameter.getCustomParams().get("dataAssetId")));
        String operationKey = String.valueOf(formShowParameter.getCustomParams().get("operationKey"));
        //新增操作
        if ("tb_modify".equals(operationKey)) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("数据资产明细新增", "DataAssetDetailPlugin_9", "fi-fa-formplugin", new Object[0])));
            this.getView().setVisible(false, "btnokdisable", "disablelabel");
        } else {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("数据资产明细失效", "DataAssetDetailPlugin_10", "fi-fa-formplugin", new Object[0])));
            // Disable mode hides the add controls and shows rows loaded from the stored details of
            // this asset.
            this.getView().setVisible(false, "btnok", "tb_new", "tb_del", "modifylabel");
            //填充明细数据
            DataAssetUtil.fillEntry(dataAssetId, (AbstractFormDataModel) this.getModel(), this.getView(), "entryentity", 100);
        }

        //放置历史数据明细id
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Captures the ids of the rows present right after binding; collecting into a set drops
        // duplicates, so new rows with id 0 collapse to a single entry.
        Set<Object> idSet = entryEntity.stream().map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toSet());
        this.getPageCache().put("oldIdSet",SerializationUtils.toJsonString(idSet));

        // Parsed the same way as dataAssetId. buildDataAssetDetail later copies this unit to every
        // saved detail.
        Long scaleUnit = Long.valueOf(String.valueOf(formShowParameter.getCustomParams().get("scaleUnit")));
        this.getModel().setValue("detailunit",scaleUnit);

        // Refreshes the panel and grid so the title, visibility and values set after binding are
        // displayed.
        this.getView().updateView("fieldsetpanelap");
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Only entry deletion is checked; every other operation passes through unchanged.
        if ("deleteentry".equals(key)) {
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();

            StringBuilder oldRowIndexSb = new StringBuilder(16);
            // Grid indexes are zero-based, while the message shows one-based numbers. For example,
            // selected rows 0 and 2 that both have ids produce "1,3,".
            for (int rowIndex : selectRows) {
                DynamicObject row = collection.get(rowIndex);
                // A non-zero id marks a row that is already stored; new rows keep id 0.
                if (row.getLong("id") != 0) {
                    oldRowIndexSb.append(rowIndex + 1).append(",");
                }
            }

            if (oldRowIndexSb.length() > 0) {
                // The whole delete is cancelled even if only some of the selected rows are stored
                // ones.
                args.setCancel(true);

                // substring drops the trailing comma, so "1,3," is shown as "1,3".
                String message = String.format(ResManager.loadKDString("第【%s】行数据明细是历史数据，不能删除。", "DataAssetDetailPlugin_0", "fi-fa-formplugin", new Object[0]), oldRowIndexSb.substring(0, oldRowIndexSb.length() - 1));
                this.getView().showErrorNotification(message);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object dataAssetId = formShowParameter.getCustomParams().get("dataAssetId");

        Date lastModifyTime = null;
        try {
            // Parsed on every click, including viewlist, so a bad or missing timestamp makes any
            // button fail with a KDBizException carrying the parse message.
            lastModifyTime = DateUtil.parseDate(String.valueOf(formShowParameter.getCustomParams().get("lastModifyTime")), "yyyy-MM-dd HH:mm:ss", true);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Control ctlSource = (Control) evt.getSource();
        String itemKey = ctlSource.getKey();
        //失效按钮
        if ("btnokdisable".equals(itemKey)) {
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();

            // Disabling needs at least one selected row.
            if (selectRows == null || selectRows.length == 0) {
                String message = ResManager.loadKDString("请选择需要失效的数据明细。", "DataAssetDetailPlugin_1", "fi-fa-formplugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return;
            }

            //检查是否存在未选中的生效行
            boolean haveEnableRow = checkEnableRow(collection, selectRows);
            if (!haveEnableRow) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有生效的数据明细，请重新编辑。", "DataAssetDetailPlugin_2", "fi-fa-formplugin", new Object[0]));
                return;
            }

            confirmDisable(dataAssetId, lastModifyTime, collection, selectRows);

        } else if ("viewlist".equals(itemKey)) {
            // Returns the JSON {"viewlist":true} to the parent form and closes this one.
            Map<String, Object> ret = new HashMap<>(1);
            ret.put("viewlist", Boolean.TRUE);
            this.getView().returnDataToParent(SerializationUtils.toJsonString(ret));
            this.getView().close();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("confirmmodify".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            // When the operation itself failed, the detail checks and the save are skipped.
            if (!operationResult.isSuccess()) {
                return;
            }

            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // An empty grid is reported as "no change" and nothing is written.
            if (collection.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据明细无变化。", "DataAssetDetailPlugin_3", "fi-fa-formplugin", new Object[0]));
                return;
            }

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object dataAssetId = formShowParameter.getCustomParams().get("dataAssetId");

            // Any clash in effective time stops the save and lists every message in a modal result
            // form.
            List<String> detailMdfTimeMsgList = checkDetailMdfTime(collection, dataAssetId);
            if (detailMdfTimeMsgList.size() > 0) {
                FormShowParameter showParameter = buildFormShowParameter(detailMdfTimeMsgList);
                this.getView().showForm(showParameter);
                return;
            }

            Date lastModifyTime = null;
            try {
                lastModifyTime = DateUtil.parseDate(String.valueOf(formShowParameter.getCustomParams().get("lastModifyTime")), "yyyy-MM-dd HH:mm:ss", true);
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }

            // confirmModify gets the grid rows as they stand, including any stored rows still in
            // the grid.
            confirmModify(dataAssetId, lastModifyTime, collection);
        }
    }

    /**
     * 同一数据资产下检查明细生效时间是否重复.
     */
    private List<String> checkDetailMdfTime(DynamicObjectCollection newRows, Object dataAssetId) {
        // Loads the effective time of every stored detail of this asset, whatever its status.
        DynamicObjectCollection existDetails = QueryServiceHelper.query("fa_dataassetdetail_base", "detailmdftime", new QFilter[]{new QFilter("dataasset", "=", dataAssetId)});
        Set<Long> existMdfTimes = new HashSet<>(existDetails.size());
        for (DynamicObject existDetail : existDetails) {
            // Times are compared as epoch milliseconds, so two dates match only if they are equal
            // down to the millisecond.
            existMdfTimes.add(existDetail.getDate("detailmdftime").getTime());
        }

        Map<Long, Set<String>> detailMdfTimeMap = new HashMap<>(newRows.size());
        for (int i = 0; i < newRows.size(); i++) {
            long detailMdfTime = newRows.get(i).getDate("detailmdftime").getTime();
            // Groups one-based row numbers by effective time. For example, rows 1 and 3 sharing a
            // time give one key mapped to {"1","3"}.
            detailMdfTimeMap.computeIfAbsent(detailMdfTime, k -> new HashSet<>(16)).add((i + 1) + "");
        }

        List<String> detailMdfTimeMsgList = new ArrayList<>(detailMdfTimeMap.size());
        // One time can yield both messages: one for duplicates within the grid and one for a clash
        // with a stored detail. Row numbers come from a HashSet, so their order in the text is not
        // fixed.
        for (Map.Entry<Long, Set<String>> entry : detailMdfTimeMap.entrySet()) {
            Set<String> indexSet = entry.getValue();

            //检查当前明细中的生效时间是否一致
            if (indexSet.size() > 1) {
                detailMdfTimeMsgList.add(String.format(ResManager.loadKDString("第[%s]的生效时间相同，请重新编辑。", "DataAssetDetailPlugin_4", "fi-fa-formplugin", new Object[0]), String.join(",", indexSet)));
            }

            //检查当前明细的生效时间是否已存在
            if (existMdfTimes.contains(entry.getKey())) {
                detailMdfTimeMsgList.add(String.format(ResManager.loadKDString("第[%s]的生效时间已存在，请重新编辑。", "DataAssetDetailPlugin_5", "fi-fa-formplugin", new Object[0]), String.join(",", indexSet)));
            }
        }

        return detailMdfTimeMsgList;
    }

    private FormShowParameter buildFormShowParameter(List<String> messages) {
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("errorMsg", messages);
        // The title always reports one bill with zero successes and one failure, however many
        // messages are listed.
        customParams.put("title", ResManager.loadKDString("共1条单据，确认修改成功0条，失败1条", "DataAssetDetailPlugin_6", "fi-fa-formplugin", new Object[0]));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setShowTitle(false);
        return parameter;
    }

    /**
     * 确认修改明细.
     */
    private void confirmModify(Object dataAssetId, Date lastModifyTime, DynamicObjectCollection collection) {
        // requiresNew gives the save and the asset update their own transaction.
        // try-with-resources closes the handle, and markRollback in the catch block discards both
        // writes together.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DBRoute fa = DBRoute.of("fa");

                //保存明细
                List<DynamicObject> dataAssetDetails = buildDataAssetDetail(collection, dataAssetId);
                // The "save" operation runs on the detail entity with default options, one object
                // per grid row.
                OperationResult saveOpResult = OperationServiceHelper.executeOperate("save"
                        , "fa_dataassetdetail_base"
                        , dataAssetDetails.toArray(new DynamicObject[0])
                        , OperateOption.create());
                if (!saveOpResult.isSuccess()) {
                    logger.error("ConfirmModify save detail failed !DataAssetId : {},Error : {}", dataAssetId, saveOpResult.getMessage());
                    // Joins every error and validation message with CRLF and throws, which sends
                    // control to the catch block and rolls back.
                    StringBuilder stringBuilder = new StringBuilder();
                    List<IOperateInfo> allInfo = saveOpResult.getAllErrorOrValidateInfo();
                    for (IOperateInfo info : allInfo) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append("\r\n");
                        }
                        stringBuilder.append(info.getMessage());
                    }
                    throw new KDBizException(stringBuilder.toString());
                }

                // Runs after the detail save, inside the same transaction. A false result is
                // reported as the asset having changed since the form was opened, and the
                // exception then rolls back the saved details.
                boolean updateSuccess = DataAssetUtil.updateDataAsset(fa, dataAssetId, lastModifyTime, null);
                if (!updateSuccess) {
                    logger.error("Update dataAsset failed !LastModifyTime not match.DataAssetId : {}", dataAssetId);
                    throw new KDBizException(ResManager.loadKDString("数据资产已被更新，修改失败。", "DataAssetDetailPlugin_7", "fi-fa-formplugin", new Object[0]));
                }

                //提示
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataAssetDetailPlugin_8", "fi-fa-formplugin", new Object[0]));
                // The form closes only when both writes succeed.
                this.getView().close();
            } catch (Throwable t) {
                // Unlike confirmDisable, the error is shown to the user and not rethrown, so the
                // form stays open for editing.
                logger.error("ConfirmModify failed !DataAssetId : {},Error : {}", dataAssetId, ThrowableHelper.toString(t));
                txHandle.markRollback();
                this.getView().showErrorNotification(ThrowableHelper.toString(t));
            }
        }
    }

    /**
     * Builds fresh detail entities from the grid rows instead of saving the grid rows directly.
     */
    private List<DynamicObject> buildDataAssetDetail(DynamicObjectCollection collection, Object dataAssetId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("fa_dataassetdetail_base");

        List<DynamicObject> detailBaseList = new ArrayList<>(collection.size());

        for (DynamicObject dynamicObject : collection) {
            long detailId = dynamicObject.getLong("id");
            DynamicObject detailBase = (DynamicObject) mainEntityType.createInstance();
            //历史明细
            if (detailId != 0) {
                // The stored id is carried over only for rows that already exist. Rows with id 0
                // keep whatever id the new instance has.
                detailBase.set("id", detailId);
            }
            detailBase.set("dataasset", dataAssetId);
            detailBase.set("detailname", dynamicObject.get("detailname"));
            detailBase.set("detailqty", dynamicObject.get("detailqty"));
            detailBase.set("detailsupplier", dynamicObject.get("detailsupplier"));
            detailBase.set("detailremark", dynamicObject.get("detailremark"));
            detailBase.set("detailstatus", dynamicObject.get("detailstatus"));
            detailBase.set("detailmodifer", dynamicObject.get("detailmodifer"));
            detailBase.set("detailmdftime", dynamicObject.get("detailmdftime"));
            // The unit comes from the header field, so every detail in one save gets the same
            // unit.
            detailBase.set("detailunit", DataAssetUtil.getBaseDataId(this.getModel(), "detailunit"));

            detailBaseList.add(detailBase);
        }

        return detailBaseList;
    }


    /**
     * 确认失效.
     */
    private void confirmDisable(Object dataAssetId, Date lastModifyTime, DynamicObjectCollection collection, int[] selectRows) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                //更新资产明细
                Set<Long> toDisableDetailIds = new HashSet<>(selectRows.length);
                for (int rowIndex : selectRows) {
                    DynamicObject row = collection.get(rowIndex);
                    toDisableDetailIds.add(row.getLong("id"));
                }
                SqlBuilder updateDetailSb = new SqlBuilder();
                // Sets the status column directly to the DISABLE value for the rows whose fentryid
                // is in the id list.
                updateDetailSb.append("UPDATE t_fa_data_detail SET fstatus=?", new Object[]{DetailStatusEnum.DISABLE.getValue()});
                updateDetailSb.append("WHERE ", new Object[0]);
                updateDetailSb.appendIn("fentryid ", new ArrayList(toDisableDetailIds));

                DBRoute fa = DBRoute.of("fa");
                // A false result from DB.execute is treated as failure and rolls back.
                boolean updateDetailSuccess = DB.execute(fa, updateDetailSb);
                if (!updateDetailSuccess) {
                    String error = String.format("Update dataAssetDetail failed !DataAssetId is %s .", dataAssetId);
                    logger.error(error);
                    throw new KDBizException(error);
                }

                // The same asset update as in confirmModify. A false result is logged as a
                // last-modify-time mismatch, so the disabled status is rolled back as well.
                boolean updateSuccess = DataAssetUtil.updateDataAsset(fa, dataAssetId, lastModifyTime, null);
                if (!updateSuccess) {
                    String error = String.format("Update dataAsset failed !LastModifyTime not match.DataAssetId is %s .", dataAssetId);
                    logger.error(error);
                    throw new KDBizException(error);
                }

                //提示
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataAssetDetailPlugin_8", "fi-fa-formplugin", new Object[0]));
            } catch (Throwable t) {
                logger.error("ConfirmDisable failed ! DataAssetId : {}, {}", dataAssetId, ThrowableHelper.toString(t));
                txHandle.markRollback();
                // After rollback the error is rethrown as a KDBizException, so the close below
                // runs only on success.
                throw new KDBizException(ThrowableHelper.toString(t));
            }

            this.getView().close();
        }


    }

    /**
     * 存在生效的行.
     */
    private boolean checkEnableRow(DynamicObjectCollection collection, int[] selectRows) {
        // Copies the selected indexes into a set so each row is looked up once.
        Set<Integer> selectRowSet = new HashSet<>(selectRows.length);
        for (int rowIndex : selectRows) {
            selectRowSet.add(rowIndex);
        }

        //检查是否存在未选中的生效行(存在则表示失效后仍有生效的行)
        boolean haveEnableRow = false;
        // Example: rows 0 and 1 are enabled. Selecting only row 0 finds row 1 enabled and
        // unselected, so the method returns true. Selecting both rows returns false. Rows with any
        // other status never count.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject row = collection.get(i);
            String detailStatus = row.getString("detailstatus");
            if (DetailStatusEnum.ENABLE.getValue().equals(detailStatus)) {
                if (!selectRowSet.contains(i)) {
                    haveEnableRow = true;
                    break;
                }
            }
        }
        return haveEnableRow;
    }
}
