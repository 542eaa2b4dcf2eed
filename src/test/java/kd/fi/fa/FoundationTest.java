/*
 * Checks that the data-asset list refuses to open without a licence, and how the fin card and
 * lease init import pages preset their controls, import type and key fields.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.FormView;


/** The licence gate of the data-asset list and the settings of the two import pages. */
public class FoundationTest {

    @Test
    public void dataAssetListDoesNotOpenWithoutLicence() {
        RequestContext.get().setCurrUserId(1001L);
        FormView view = FormView.open("fa_dataasset_list");
        // Nothing opens, and the single shown message names user 1001, which was set just before.
        assertFalse(view.isOpen());
        assertEquals(1, view.getShown().size());
        assertEquals("not opened: No licence of FA for fa_card_real: the licence service refused user 1001.",
                view.getShown().get(0));
    }

    @Test
    public void finCardImportOverridesById() {
        // The fin card import locks its three radio and key controls, fixes the type to override,
        // and matches rows by id.
        FormView view = FormView.openImport("fa_card_fin");
        assertEquals(Arrays.asList("opened bos_import params={BillFormId=fa_card_fin}",
                "locked controls: [radiofield, radiofield2, keyfields]", "import type: override", "key fields: id",
                "override fields: [id]"), view.getShown());
    }

    @Test
    public void leaseInitImportOnlyAddsNew() {
        // The lease init import locks two different controls and allows only new rows, with no
        // override.
        FormView view = FormView.openImport("fa_lease_init");
        assertEquals("locked controls: [radiofield1, radiofield2]", view.getShown().get(1));
        assertEquals("import type: new", view.getShown().get(2));
    }
}
