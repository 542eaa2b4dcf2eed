package kd.fi.fa.business;

/**
 * Where a real card came from: a scanned copy, a data asset, a split.
 */
public enum SourceFlagEnum {
    /**
     * Only the names are given; renaming a constant changes its name().
     */
    SCAN, DATAASSET, SPLIT
}
