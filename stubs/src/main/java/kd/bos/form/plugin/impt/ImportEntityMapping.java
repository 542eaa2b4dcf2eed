/*
 * Stand-in for the host platform: the mapping of a spreadsheet's columns to an entity's
 * properties, which the importer asks for each row's data. An entity's metadata names the class
 * ("importMapping"); it has a static create(type, nameRow, titleRow).
 */
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.impt.SheetHandler;

public abstract class ImportEntityMapping {
    /** Whether the row continues the object of the previous row. */
    public abstract boolean isSameOne(SheetHandler.ParsedRow prevRow, Map<Integer, String> row);

    /** Puts the row into the object's data; returns the row's errors. */
    public abstract List<String> push(SheetHandler.ParsedRow prevRow, SheetHandler.ParsedRow curRow, JSONObject data);
}
