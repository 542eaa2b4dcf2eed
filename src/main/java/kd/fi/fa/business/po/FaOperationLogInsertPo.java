/*
 * Immutable carrier of one operation-log row: the constructor sets every field once and the
 * getters only read them. FaOperationLogUtils.insertOperationLog copies each value into a new
 * fa_operation_log record and adds the status, error text, user and time itself.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * One row of the operation log: where the operation ran and with what.
 */
public class FaOperationLogInsertPo {
    private final String orgName;
    private final String depreuseName;
    private final String bookName;
    private final String periodName;
    private final int count;
    private final String formId;
    private final String params;
    /**
     * insertOperationLog stores this by its enum name(), so it must not be null.
     */
    private final FaOperationOpTypeEnum opType;

    /**
     * Takes every value as given, without checks.
     */
    public FaOperationLogInsertPo(String orgName, String depreuseName, String bookName, String periodName, int count,
            String formId, String params, FaOperationOpTypeEnum opType) {
        this.orgName = orgName;
        this.depreuseName = depreuseName;
        this.bookName = bookName;
        this.periodName = periodName;
        this.count = count;
        this.formId = formId;
        this.params = params;
        this.opType = opType;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getDepreuseName() {
        return depreuseName;
    }

    public String getBookName() {
        return bookName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public int getCount() {
        return count;
    }

    public String getFormId() {
        return formId;
    }

    public String getParams() {
        return params;
    }

    public FaOperationOpTypeEnum getOpType() {
        return opType;
    }
}
