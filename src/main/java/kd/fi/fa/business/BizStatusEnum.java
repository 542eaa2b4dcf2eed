package kd.fi.fa.business;

/**
 * Business status of a real card; the name is the stored bizstatus.
 */
public enum BizStatusEnum {
    /**
     * The constant's name is the stored value, so renaming one changes what is stored.
     */
    READY, DELETE
}
