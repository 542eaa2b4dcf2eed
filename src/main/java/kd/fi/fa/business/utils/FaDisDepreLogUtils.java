/*
 * Finds the newest depreciation log of each asset book, querying fa_disdepre_log once for each
 * period in the map.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The depreciation logs (fa_disdepre_log) of asset books.
 */
public class FaDisDepreLogUtils {

    /** The newest log of each book in its period: period -> books, fields to read; book -> log. */
    public static Map<Long, DynamicObject> queryLatestDepreLog4Batch(Map<Long, Set<Long>> periodIdBookIds, String fields) {
        Set<String> select = new LinkedHashSet<>();
        for (String f : fields.split(",")) {
            select.add(f.trim());
        }
        // Always selected, even when the caller leaves it out, because the results are keyed by
        // it; the set drops fields named twice.
        select.add("assetbook");
        Map<Long, DynamicObject> latest = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> e : periodIdBookIds.entrySet()) {
            QFilter[] filters = { new QFilter("period", "=", e.getKey()), new QFilter("assetbook", "in", e.getValue()) };
            for (DynamicObject log : QueryServiceHelper.query("fa_disdepre_log", String.join(",", select), filters,
                    "createtime desc, id desc")) {
                // Rows arrive newest first, by createtime and then id, so putIfAbsent keeps each
                // book's newest log; a book listed under two periods keeps the log of whichever
                // period is read first.
                latest.putIfAbsent(log.getLong("assetbook"), log);
            }
        }
        return latest;
    }
}
