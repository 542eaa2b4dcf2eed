package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

/**
 * The state of an inventory record on the phone: counted, lost, waiting to be counted.
 */
public enum InventMobileEnum {
    /**
     * Each constant holds the default text and its resource key in fi-fa-business.
     */
    INVENTORYED("已盘点", "InventMobileEnum_0"), INVENTORYLOSS("盘亏", "InventMobileEnum_1"), WAITINVENTORY("待盘点", "InventMobileEnum_2");

    private final String name;
    private final String resourceId;

    InventMobileEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    /** The state's name as the user reads it. */
    public String getName() {
        // Looked up on each call, by resource key.
        return ResManager.loadKDString(name, resourceId, "fi-fa-business", new Object[0]);
    }
}
