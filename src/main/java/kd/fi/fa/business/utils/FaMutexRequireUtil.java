package kd.fi.fa.business.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

/**
 * Mutexes on data (fa_mutex): while a page holds one for an entity's id, in a group and for an
 * operation, no other page gets it.
 */
public class FaMutexRequireUtil {

    /** Takes the mutexes of the ids that no one holds; returns those ids. */
    public static Set<Long> requireMutexBatch(String entity, List<Long> ids, String group, String op) {
        // A mutex is matched by entity, id, group and operation. Ids held by anyone, the caller
        // included, are left out of the result, which keeps the order of ids.
        Set<Long> locked = new LinkedHashSet<>();
        for (Long id : ids) {
            if (!QueryServiceHelper.exists("fa_mutex", filters(entity, id, group, op))) {
                DynamicObject mutex = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_mutex"));
                mutex.set("entitykey", entity);
                mutex.set("dataid", id);
                mutex.set("groupid", group);
                mutex.set("opkey", op);
                // The holder is the current user.
                mutex.set("user", ContextUtil.getUserId());
                SaveServiceHelper.save(new DynamicObject[] { mutex });
                locked.add(id);
            }
        }
        return locked;
    }

    /** Takes the mutex of the id, unless someone holds it: whether it was taken. */
    public static boolean requireMutex(String entity, Object id, String group, String op) {
        // The id is read through toString as a Long; text that is not a number throws
        // NumberFormatException.
        return !requireMutexBatch(entity, java.util.Collections.singletonList(Long.valueOf(id.toString())), group, op).isEmpty();
    }

    /** Releases the id's mutexes of the operation, in any group. */
    public static void releaseMutex(Object id, String entity, String op) {
        // Matches every group, unlike batchRelease.
        DeleteServiceHelper.delete("fa_mutex", new QFilter[] { new QFilter("entitykey", "=", entity), new QFilter("dataid", "=", Long.valueOf(id.toString())),
                new QFilter("opkey", "=", op) });
    }

    /**
     * Releases only this group; ids that are not held cost only a delete that matches nothing.
     */
    public static void batchRelease(String entity, List<Long> ids, String group, String op) {
        for (Long id : ids) {
            DeleteServiceHelper.delete("fa_mutex", filters(entity, id, group, op));
        }
    }

    private static QFilter[] filters(String entity, Long id, String group, String op) {
        return new QFilter[] { new QFilter("entitykey", "=", entity), new QFilter("dataid", "=", id),
                new QFilter("groupid", "=", group), new QFilter("opkey", "=", op) };
    }
}
