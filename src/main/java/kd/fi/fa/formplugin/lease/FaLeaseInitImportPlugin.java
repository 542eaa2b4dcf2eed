/*
 * Sets up batch import so that two radio fields are locked along with the base defaults, and the
 * default import type is "new".
 */
package kd.fi.fa.formplugin.lease;

import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class FaLeaseInitImportPlugin extends BatchImportPlugin {

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> defaultLocks = super.getDefaultLockUIs();
        defaultLocks.add("radiofield1");
        defaultLocks.add("radiofield2");
        return defaultLocks;
    }

    public String getDefaultImportType() {
        return "new";
    }
}
