/*
 * Passes filter-panel lookups of the list to FaFormPermissionUtil, together with this page's id
 * and the fa_invdiffer bill id.
 */
package kd.fi.fa.inventory.invdiffer;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.fi.fa.formplugin.FaFilterList;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class FaInventoryDifferListPlugin extends FaFilterList {

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent e){
        FaFormPermissionUtil.filterContainerBeforeF7SelectV2(e,
            this.getView().getPageId(),
            "fa_invdiffer");
    }
}
