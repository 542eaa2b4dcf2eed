package kd.fi.fa.business.billmapping;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.fa.business.strategy.IColsSelectStrategy;

/**
 * Shows pages of the bill mapping.
 */
public class PageShowHelper {

    /**
     * Shows the field tree of the entity (fa_colstree): the header fields and, under each entry,
     * its fields as "entry.field", those the strategy allows; the page returns the picked nodes as
     * a JSON array of {id, text}.
     */
    public static void showColsTreePage(IFormView view, String entityName, IColsSelectStrategy strategy, CloseCallBack callBack,
            String caption) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<JSONObject> nodes = new ArrayList<>();
        // Only header fields and first-level entry fields become nodes. Entries themselves are
        // never nodes.
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    // Entries nested inside an entry are skipped.
                    if (!(f instanceof EntryProp) && strategy.isSelectable(f)) {
                        // The id is "entry.field", e.g. entry "entryentity" with field "qty" gives
                        // "entryentity.qty". The text is the field's display name.
                        nodes.add(node(p.getName() + "." + f.getName(), f.getDisplayName().getLocaleValue()));
                    }
                }
            } else if (strategy.isSelectable(p)) {
                nodes.add(node(p.getName(), p.getDisplayName().getLocaleValue()));
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fa_colstree");
        parameter.setCaption(caption);
        parameter.setCustomParam("cols", JSON.toJSONString(nodes));
        // The page opens modal. The callback gets the picked nodes when it closes.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    private static JSONObject node(String id, String text) {
        // An ordered object, so each node's JSON lists id before text.
        JSONObject node = new JSONObject(true);
        node.put("id", id);
        node.put("text", text);
        return node;
    }
}
