/*
 * Edits the details of one repaired asset on mobile and hands the edited values back to the form
 * that opened it. Its fields start from the opener's custom params, whose keys match those sent by
 * FapApplyRepairAdmPlugin's row click. It opens in edit status when its parent is the repair
 * detail form. Repairamount is kept as eburdenamount plus cburdenamount. On submit, five values go
 * back to the parent as a map and the form closes.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.MenuItem;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * 资产申报 -> 资产报修详情
 */
public class FapAssetRepairDetailMobPlugin extends AbstractMobFormPlugin {
    /**
     * Each key is read from the opener's custom params and written to the model field of the same
     * name when new data is created.
     */
    private static String[] fields = {"realcard", "unit", "assetamount", "damagetype", "repairresult", "eburdenamount", "cburdenamount", "repairamount", "currency"};

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        String parentId = e.getFormShowParameter().getParentFormId();
        // Only the repair detail form as parent switches the status to edit; other parents keep
        // whatever status the opener set.
        if (parentId != null && parentId.equals("fa_repairdetail_mobile")) {
            e.getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for (String field : fields) {
            // A key missing from the custom params yields null, so that field is set to null.
            this.getModel().setValue(field, customParams.get(field));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("btnsubmit");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The cast assumes the clicked source is a MenuItem; btnsubmit is the only click listener
        // registered here.
        String key = ((MenuItem) evt.getSource()).getKey();
        if (key.equals("btnsubmit")) {
            // Only these five values go back, and the parent receives the map in its closed
            // callback; realcard, unit, assetamount and currency are not returned.
            Map<String, Object> map = new HashMap<>(5);
            map.put("eburdenamount", this.getModel().getValue("eburdenamount"));
            map.put("cburdenamount", this.getModel().getValue("cburdenamount"));
            map.put("repairamount", this.getModel().getValue("repairamount"));
            map.put("damagetype", this.getModel().getValue("damagetype"));
            map.put("repairresult", this.getModel().getValue("repairresult"));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Example: eburdenamount 300 and cburdenamount 200 give repairamount 500. Setting
        // repairamount fires this handler again, but that name matches neither branch, so it does
        // not loop.
        if (name.equals("eburdenamount") || name.equals("cburdenamount")) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            BigDecimal eburdenamount = dataEntity.getBigDecimal("eburdenamount");
            BigDecimal cburdenamount = dataEntity.getBigDecimal("cburdenamount");
            BigDecimal sum = eburdenamount.add(cburdenamount);
            this.getModel().setValue("repairamount", sum);
        }
    }
}
