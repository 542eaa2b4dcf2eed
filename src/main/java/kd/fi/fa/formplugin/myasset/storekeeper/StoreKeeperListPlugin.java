/*
 * Rewrites each list row's "dimension" text before the page data is packaged. Keys are turned into
 * display names taken from the storekeeper entry's field metadata. For example, ",a,b," becomes
 * ",Name A,Name B", keeping the leading comma. A key with no matching named field is dropped.
 */
package kd.fi.fa.formplugin.myasset.storekeeper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.property.EntryProp;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;

public class StoreKeeperListPlugin extends AbstractListPlugin {

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        MainEntityType storeKeeperEntityType = EntityMetadataCache.getDataEntityType("fa_storekeeper");
        IDataEntityType entryType = ((EntryProp)storeKeeperEntityType.getProperty("storekeeperentry")).getItemType();
        DataEntityPropertyCollection propertys = entryType.getProperties();
        Map<String,String> dimensionMap = new HashMap<>();
        for (IDataEntityProperty property : propertys) {
            LocaleString displayName = property.getDisplayName();
            // A field without a display name gets no map entry, so its key disappears from the
            // shown text.
            if(displayName == null){
                continue;
            }
            String key = property.getName();
            String value = displayName.getLocaleValue();
            dimensionMap.put(key,value);
        }
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject obj : pageData) {
            String dimension = obj.getString("dimension");
            // Rows with an empty dimension keep their value unchanged.
            if(StringUtils.isEmpty(dimension)){
                continue;
            }
            String[] split = dimension.split(",");
            StringBuilder dimensionValue = new StringBuilder();
            // The leading empty piece from split finds no map entry and adds nothing.
            for (String item : split) {
                String value = dimensionMap.get(item);
                if(value != null){
                    dimensionValue.append(',').append(value);
                }
            }
            obj.set("dimension",dimensionValue.toString());
        }
        e.setPageData(pageData);
        super.beforePackageData(e);
    }
}
