/* Stand-in for the host platform: the workflow's approval records of bills, kept as rows of wf_approvalrecord. */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkflowServiceHelper {
    /** The approvals of the bill, oldest first. */
    public static DynamicObjectCollection getApprovalRecords(String billId) {
        return QueryServiceHelper.query("wf_approvalrecord", "approver.name approver,opinion,result,time",
                new QFilter[] { new QFilter("billid", "=", billId) }, "time");
    }
}
