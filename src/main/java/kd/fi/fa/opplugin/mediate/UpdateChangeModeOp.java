/*
 * Sets one change mode on many report mediate rows. The mode comes from the form's entity, and the
 * row ids come from a Base64-serialised collection in the operation option. All matched rows are
 * saved together inside the operation's transaction.
 */
package kd.fi.fa.opplugin.mediate;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The btnok operation of fa_rpt_updatechangemode: sets the chosen change mode on the report mediate
 * rows (fa_rpt_mediate) whose ids the option "ids" holds.
 */
public class UpdateChangeModeOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is read, so with two entities the second one's mode is
        // ignored.
        Object changeModeId = e.getDataEntities()[0].getLong("changemode_id");
        Collection<?> ids = (Collection<?>) SerializationUtils.deSerializeFromBase64(getOption().getVariableValue("ids", ""));
        // Only changemode is loaded. Ids that match no row give no object and are skipped.
        DynamicObject[] rows = BusinessDataServiceHelper.load("fa_rpt_mediate", "changemode", new QFilter[] { new QFilter("id", "in", ids) });
        for (DynamicObject row : rows) {
            row.set("changemode", changeModeId);
        }
        SaveServiceHelper.save(rows);
    }
}
