/*
 * Stand-in for the host platform: conversions. The source entity's metadata gives the rule of a
 * push ("pushRules": {target: {"plugins": [...], "fields": {target field: source field}}}): each
 * source bill makes a target bill with the mapped fields and the default org ("org"); the rule's
 * plug-ins hear the conversion's events; the target bills are saved.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ConvertServiceHelper {
    /** Pushes and saves; returns the target bills. A business error stops the push. */
    public static List<DynamicObject> pushAndSave(PushArgs args) {
        JSONObject rule = Meta.entity(args.getSourceEntityNumber()).json.getJSONObject("pushRules").getJSONObject(args.getTargetEntityNumber());
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String cls : rule.getJSONArray("plugins").toJavaList(String.class)) {
            try {
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName(cls).newInstance();
                p.setTgtMainType(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create convert plug-in " + cls, e);
            }
        }
        JSONObject fields = rule.getJSONObject("fields");
        plugins.forEach(p -> p.initVariable(new InitVariableEventArgs(args)));
        plugins.forEach(p -> p.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(new ArrayList<>(fields.values().stream()
                .map(String::valueOf).collect(java.util.stream.Collectors.toList())))));
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : Store.loadAll(args.getSourceEntityNumber(), new QFilter[] { new QFilter("id", "in", args.getSourceIds()) })) {
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                target.set(f.getKey(), source.raw((String) f.getValue()));
            }
            target.set("org", args.getDefOrgId());
            set.add(args.getTargetEntityNumber(), new ExtendedDataEntity(target));
            targets.add(target);
        }
        plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(set)));
        targets.forEach(Store::save);
        return targets;
    }
}
