package kd.fi.fa.business.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Helpers of the fixed-asset forms.
 */
public class FaUtils {

    /** The date in the pattern, or "" for none. */
    public static String parseDateByFormatString(Date date, String pattern) {
        // A new formatter on each call, because SimpleDateFormat keeps state and is not safe to
        // share between threads.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** Whether the view is a list opened to pick rows (an F7). */
    public static boolean isF7(IFormView view) {
        // Any other show parameter, a bill's for example, is never an F7.
        return view.getFormShowParameter() instanceof ListShowParameter && ((ListShowParameter) view.getFormShowParameter()).isLookUp();
    }

    /** The id of a list row's primary key, as a number. */
    public static Long getRowPk(Object pk) {
        // Goes through the key's text, so any key type works whose text is a whole number; other
        // text throws NumberFormatException.
        return pk == null ? null : Long.valueOf(pk.toString());
    }

    /** The org a page starts with: the user's current org when it is among the choices, else the first. */
    public static String getDefaultOrgId(List<ComboItem> items) {
        // Compared as text because the combo values are strings.
        String current = String.valueOf(RequestContext.get().getOrgId());
        // With an empty list, items.get(0) throws IndexOutOfBoundsException.
        return items.stream().anyMatch(i -> current.equals(i.getValue())) ? current : items.get(0).getValue();
    }

    /** Shows the bill of this form and id in a new tab with the caption. */
    public static void showTabForm(String formId, String caption, Object pk, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setCaption(caption);
        // Always a new tab of the main page, never a modal dialog.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
