package kd.fi.fa.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.JSONUtils;

/**
 * Form helpers.
 */
public class FaFormUtils {

    /**
     * The org a linked query opened the form with (custom parameter of this key), as JSON; else
     * the org the page kept.
     */
    public static String linkOrgContainerInit(IPageCache pageCache, IFormView view, String fieldKey) throws IOException {
        Object org = view.getFormShowParameter().getCustomParam(fieldKey);
        // A custom param is turned into JSON. The cached fallback is returned exactly as it was
        // stored.
        return org == null ? pageCache.get(fieldKey) : JSONUtils.toString(org);
    }

    /**
     * The ids of the field on the rows of the entity that a linked query opened the page with (page
     * cache "linkQueryPkIds", a JSON list of the rows' ids); empty when there are none.
     */
    public static List<Long> getLinkQueryId(IPageCache pageCache, String field, String entity) {
        String pks = pageCache.get("linkQueryPkIds");
        List<Long> ids = new ArrayList<>();
        // A null or empty cache gives the empty list without running any query.
        if (pks != null && !pks.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[] { new QFilter("id", "in", JSON.parseArray(pks, Long.class)) })) {
                // Duplicates are dropped and first-seen order is kept, so rows that share a field
                // value yield one id.
                if (!ids.contains(row.getLong(field))) {
                    ids.add(row.getLong(field));
                }
            }
        }
        return ids;
    }
}
