/*
 * Sets up bills pushed from a repair reimbursement to a public reimbursement around the current
 * user's main job. Before conversion, initVariable reads the user's job entries from bos_user,
 * keeps those not flagged as part-time, takes the first one's department and resolves its company,
 * which becomes the push's default target organization. After field mapping, afterFieldMapping
 * repeats the same lookup and writes that department, company and position onto every target bill.
 * Either step stops the conversion with a KDBizException when the user has no main job or the
 * department yields no company.
 */
package kd.fi.fa.formplugin.repair;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.utils.FaUserUtil;

/**
 * 维修报账单下推公司报账单插件
 */
public class RepairApplyToPublicReimburseBotpPlugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(RepairApplyToPublicReimburseBotpPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Only defers to the base class; no extra query fields are added for the source bill.
        super.afterBuildQueryParemeter(e);
    }

    @Override
    public void initVariable(InitVariableEventArgs e) {
        super.initVariable(e);
        AbstractConvertServiceArgs convertArgs = e.getConvertArgs();
        // The cast assumes this conversion runs as a push; any other convert-args type fails here
        // with a ClassCastException.
        PushArgs pushArgs = (PushArgs) convertArgs;

        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        DynamicObjectCollection collection = user.getDynamicObjectCollection("entryentity");
        // 获取当前用户的主部门信息
        List<DynamicObject> mainJob = collection.stream().filter(dyn -> !dyn.getBoolean("ispartjob"))
                .collect(Collectors.toList());
        if (mainJob.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("当前用户没有配置主部门。", "RepairApplyToPublicReimburseBotpPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        // With several non-part-time entries, the first in entry order is used.
        DynamicObject mainDept = mainJob.get(0);
        // 主业务组织
        DynamicObject mainOrg = mainDept.getDynamicObject("dpt");
        // 申请人部门
        Long orgId = mainOrg.getLong("id");

        Long companyId = FaUserUtil.initCompanyByDept(orgId);
        // A null or 0 company id means the department resolved to no company, so the push is
        // stopped rather than left without a default organization.
        if (companyId == null || companyId.equals(0L)) {

            throw new KDBizException(
                    ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "RepairApplyToPublicReimburseBotpPlugin_1", "fi-fa-formplugin", new Object[0]));
        }
        log.info("单据转换默认目标单主组织={}", companyId);
        pushArgs.setDefOrgId(companyId);

    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        log.info("维修报账下推，目标单数量={}", billDataEntitys.length);
        // With no target bills there is nothing to fill, so the user lookup is skipped.
        if (billDataEntitys.length == 0) {
            return;
        }
        // Same lookup as in initVariable, so the fields written below match the default
        // organization set there.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        DynamicObjectCollection collection = user.getDynamicObjectCollection("entryentity");
        // 获取当前用户的主部门信息
        List<DynamicObject> mainJob = collection.stream().filter(dyn -> !dyn.getBoolean("ispartjob"))
                .collect(Collectors.toList());
        if (mainJob.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("当前用户没有配置主部门。", "RepairApplyToPublicReimburseBotpPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        DynamicObject mainDept = mainJob.get(0);
        // 主业务组织
        DynamicObject mainOrg = mainDept.getDynamicObject("dpt");
        // 申请人部门
        Long orgId = mainOrg.getLong("id");

        Long companyId = FaUserUtil.initCompanyByDept(orgId);
        if (companyId == null || companyId.equals(0L)) {

            throw new KDBizException(
                    ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "RepairApplyToPublicReimburseBotpPlugin_1", "fi-fa-formplugin", new Object[0]));
        }
        log.info("单据转换目标单主组织={}", companyId);

        for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
            // org_id receives the department id, not the company: for a department 100 resolving
            // to company 1, org_id is 100 and company_id is 1.
            extendedDataEntity.setValue("org_id", orgId);
            extendedDataEntity.setValue("company_id", companyId);
            // The position comes from the chosen main-job entry, not from the source bill.
            extendedDataEntity.setValue("applierpositionstr", mainDept.get("position"));
        }

    }
}
