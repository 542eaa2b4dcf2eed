/*
 * Keeps the data asset list from opening when the license check for "FA" and "fa_card_real" fails
 * for the current user, showing the check's message instead.
 */
package kd.fi.fa.formplugin.dataasset;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

public class DataAssetListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        LicenseCheckResult result = LicenseServiceHelper.checkLicenseRight(ContextUtil.getUserId(), "FA", "fa_card_real");
        // Only an explicit FALSE cancels; a null hasLicense lets the base open go ahead.
        if (Boolean.FALSE.equals(result.getHasLicense())) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        } else {
            super.preOpenForm(e);
        }
    }

}
