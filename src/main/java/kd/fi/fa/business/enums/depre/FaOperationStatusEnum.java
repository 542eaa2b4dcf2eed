package kd.fi.fa.business.enums.depre;

/**
 * How a logged operation ended.
 */
public enum FaOperationStatusEnum {
    /**
     * Stored in the log's status by name(); a rename changes stored rows.
     */
    FAILED
}
