package kd.fi.fa.business.enums.depre;

/**
 * The kinds of operation written to the operation log.
 */
public enum FaOperationOpTypeEnum {
    /**
     * Stored in the log's optype by name(), so renaming changes the stored value.
     */
    RESPLIT
}
