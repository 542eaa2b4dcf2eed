/*
 * Holds the values of one change bill entry row: card and depreciation use ids, a reason, the
 * split change, delete and add modes, and a list of custom factor entries.
 */
package kd.fi.fa.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 变动单分录行
 */
class ChangeBillEntry {
    /**
     * 实物卡片ID
     */
    protected Long realCard;
    /**
     * 财务卡片ID
     */
    protected Long finCard;
    /**
     * 折旧类型ID
     */
    protected Long depreuse;

    protected Long basecurrent;
    /**
     * 变更原因
     */
    protected String reason;
    /**
     * 分摊变化类型
     */
    protected DynamicObject changeMode;
    /**
     * 分摊删除方式
     */
    protected DynamicObject deleteMode;
    /**
     * 分摊新增方式
     */
    protected DynamicObject addMode;
    /**
     * 自定义因子信息
     */
    protected List<FieldEntry> fieldEntryList;
}
