package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The tree of asset categories (fa_assetcategory, by parent).
 */
public class FaAssetTypeUtils {

    /** Each category's direct sub-categories, by the parent's id. */
    public static Map<Long, List<Long>> getSubAssetTypeMap() {
        Map<Long, List<Long>> children = new HashMap<>();
        // No filter, so every category is read.
        for (DynamicObject type : QueryServiceHelper.query("fa_assetcategory", "id,parent", null)) {
            // Each category goes once into its parent's list, in query order.
            children.computeIfAbsent(type.getLong("parent"), k -> new ArrayList<>()).add(type.getLong("id"));
        }
        return children;
    }

    /** The category and every category below it. */
    public static List<Long> getAllSubAssetTypes(Map<Long, List<Long>> subAssetTypeMap, long id) {
        // The category itself comes first.
        List<Long> all = new ArrayList<>();
        all.add(id);
        // Breadth-first: the list grows while it is walked, so size() is read on each pass. For
        // example, 1 with children 2 and 3, and 2 with child 4, gives [1, 2, 3, 4]. The tree must
        // hold no cycle, or the list never stops growing.
        for (int i = 0; i < all.size(); i++) {
            // A leaf adds nothing.
            all.addAll(subAssetTypeMap.getOrDefault(all.get(i), new ArrayList<>()));
        }
        return all;
    }
}
