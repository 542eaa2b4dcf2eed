package kd.fi.fa.formplugin;

import kd.bos.mvc.list.ListDataProvider;

/**
 * The data provider of the fixed-asset lists: the rows of the list's entity under the filters the
 * list plug-in set.
 */
public class FaFilterAndOperProvide extends ListDataProvider {
}
