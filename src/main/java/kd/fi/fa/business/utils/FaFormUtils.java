package kd.fi.fa.business.utils;

import java.util.Collections;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * Form helpers of the fixed-asset application.
 */
public class FaFormUtils {

    /** Shows the count on the label. */
    public static void updateCountLable(Label label, int count) {
        label.setText(String.valueOf(count));
    }

    /** Shows the bill's approval records in the control; the PC and the mobile layout show the same records. */
    public static void showApprovalRecordByBillPKId(IFormView view, String controlKey, String billPk, boolean pc) {
        // The pc flag is not read; both layouts get the same records.
        CustomControl control = view.getControl(controlKey);
        control.setData(Collections.singletonMap("records", WorkflowServiceHelper.getApprovalRecords(billPk)));
    }
}
