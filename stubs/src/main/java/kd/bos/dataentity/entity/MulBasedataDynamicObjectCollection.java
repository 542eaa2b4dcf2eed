/* Stand-in for the host platform: the rows of a multi-valued reference, each with "fbasedataid". */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}
