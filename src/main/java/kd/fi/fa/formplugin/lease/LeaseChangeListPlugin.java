/*
 * Adds organization and permission filtering, an Excel template download and selection keeping to
 * the lease change bill list. The filter callbacks pass the page cache and page id to
 * FaFormPermissionUtil, and the organization filter setup is cached first. The toolbar handler
 * builds a fixed field list for LeaseChgExportUtil and opens the URL it returns. beforeDoOperation
 * and afterDoOperation share one page cache key: the first saves the selected primary keys, and
 * the second restores them to the list after the operation and then clears the key.
 */
package kd.fi.fa.formplugin.lease;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaFormUtils;

public class LeaseChangeListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(LeaseChangeListPlugin.class);
    /**
     * Operation keys whose selection is saved before and restored after the operation; any other
     * key leaves the page cache untouched.
     */
    private static final List<String> REFRESH_FIELD = Arrays.asList("generateassetchange", "deleteassetchange");
    /**
     * Page cache key that holds the JSON array of selected primary keys between beforeDoOperation
     * and afterDoOperation.
     */
    private static final String PAGE_CACHE_SELECTED_DATA ="selectedData";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        try {
            // The organization filter setup is cached under "org". An IOException is only logged,
            // so the permission filter below still runs even though that cache entry is not
            // written.
            String jsonString = FaFormUtils.linkOrgContainerInit(this.getPageCache(), this.getView(), "org");
            this.getPageCache().put("org", jsonString);
        } catch (IOException e) {
            logger.error(ThrowableHelper.toString(e));
        }
        FaFormPermissionUtil.filterContainerInitV2(args, this.getPageCache(), this.getView().getPageId());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FaFormPermissionUtil.filterContainerSearchClick(args, this.getPageCache());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        // Base-data lookups in the filter panel are narrowed by permission against the lease
        // change bill entity for this page.
        FaFormPermissionUtil.filterContainerBeforeF7SelectV2(e, this.getView().getPageId(), "fa_lease_change_bill");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the leasechange_excel toolbar item is handled here; any other item gets only the
        // base behavior.
        if ("leasechange_excel".equals(evt.getItemKey())) {
            IFormView view = this.getView();
            LeaseChgExportUtil export = new LeaseChgExportUtil();
            // LeaseChgExportUtil.setTable matches these leasechg_ keys and writes the header key
            // without the prefix, so leasechg_org.number becomes org.number. A new list is built
            // on each click because setTable appends change-item numbers to it.
            List<String> fieldList = new ArrayList(16);
            fieldList.add("leasechg_billno");
            fieldList.add("leasechg_org.number");
            fieldList.add("leasechg_leasecontract.number");
            fieldList.add("leasechg_effectivedate");
            fieldList.add("leasechg_creator");
            fieldList.add("leasechg_remark");
            String url = export.export(fieldList, ResManager.loadKDString("租赁变更单模板", "LeaseChangeListPlugin_0",
                "fi-fa-formplugin", new Object[0]), null);
            export.openUrl(url, view);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only operations whose source is Donothing qualify, and of those only the keys in
        // REFRESH_FIELD.
        if(args.getSource() instanceof Donothing){
            Donothing doNothing = (Donothing) source;
            String operateKey = doNothing.getOperateKey();
            if(REFRESH_FIELD.contains(operateKey)){
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // The primary keys are serialized to JSON because the page cache stores strings.
                List  <Object> selectedContractIdList = new ArrayList<>(10);
                for (ListSelectedRow row : listSelectedData) {
                    Object pk = row.getPrimaryKeyValue();
                    selectedContractIdList.add(pk);
                }
                String selectedDataJson = SerializationUtils.toJsonString(selectedContractIdList);
                this.getPageCache().put(PAGE_CACHE_SELECTED_DATA,selectedDataJson);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if(args.getSource() instanceof Donothing){
            Donothing doNothing = (Donothing) source;
            String operateKey = doNothing.getOperateKey();
            if(REFRESH_FIELD.contains(operateKey)){
               String selectedDataJson = this.getPageCache().get(PAGE_CACHE_SELECTED_DATA);

                // Rebuilds a selection from the keys saved in beforeDoOperation, so the list shows
                // the same rows selected after it refreshes.
                List<Object> selectedData = SerializationUtils.fromJsonStringToList(selectedDataJson, Object.class);
                ListSelectedRowCollection selectedRowList = new ListSelectedRowCollection();
                BillList billList = this.getControl("billlistap");
                for (Object selectedPk : selectedData) {
                    ListSelectedRow selectedRow = new ListSelectedRow(selectedPk);
                    selectedRowList.add(selectedRow);
                }
                billList.putSelectedRows(selectedRowList);
                billList.refresh();
                // Removing the key stops a later operation from restoring an old selection.
                this.getPageCache().remove(PAGE_CACHE_SELECTED_DATA);
            }
        }




    }
}
