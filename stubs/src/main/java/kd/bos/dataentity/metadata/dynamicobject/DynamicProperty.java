/* Stand-in for the host platform: a property of an entity type, with the caption its metadata gives ("name"). */
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    protected abstract JSONObject definition();

    @Override
    public LocaleString getDisplayName() {
        String caption = definition().getString("name");
        return new LocaleString(caption != null ? caption : getName());
    }
}
