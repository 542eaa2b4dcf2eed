/* Stand-in for the host platform: the dimensions of flex field types; the stand-in's metadata has none. */
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

public class FlexEntityMetaUtils {
    public static List<FlexProperty> getFlexProperties(int flexTypeId) {
        return new ArrayList<>();
    }
}
