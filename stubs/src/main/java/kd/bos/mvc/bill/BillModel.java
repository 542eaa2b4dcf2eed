/* Stand-in for the host platform: the data model of a bill, on its page. */
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel implements kd.bos.entity.datamodel.IBillModel {
    private final String pageId;
    private boolean fromImport;

    /** Whether the model's bill comes from an import. */
    @Override
    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    public BillModel(MainEntityType type, String pageId) {
        super(type);
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
