/* Stand-in for the host platform: a decimal field, its scale and range. */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;

/**
 * describe writes the type, scale and range, and setEntityMetadata ignores its argument.
 */
public class DecimalField extends Field {
    private int scale;
    private String dataScope;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setEntityMetadata(EntityMetadata meta) {
    }

    @Override
    public void describe(Map<String, Object> column) {
        column.put("type", "decimalfield");
        column.put("scale", scale);
        column.put("dataScope", dataScope);
    }
}
