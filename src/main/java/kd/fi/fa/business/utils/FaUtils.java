package kd.fi.fa.business.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Helpers of the fixed-asset forms.
 */
public class FaUtils {

    /** The date in the pattern, or "" for none. */
    public static String parseDateByFormatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** Shows the bill of this form and id in a new tab with the caption. */
    public static void showTabForm(String formId, String caption, Object pk, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
