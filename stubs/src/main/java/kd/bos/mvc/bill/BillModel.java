/* Stand-in for the host platform: the data model of a bill, on its page. */
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    private final String pageId;

    public BillModel(MainEntityType type, String pageId) {
        super(type);
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
