package kd.fi.fa.business.constants;

/**
 * Asset drawback bill (fa_asset_drawback).
 */
public class FaAssetDrawback {

    /** Business status of a drawback; the value is the stored fbizstatus. */
    public enum BizStatusEnum {
        /**
         * getValue is name(), so renaming a constant changes the stored value.
         */
        SIGNED, SUBMITTED, TEMPORARY;

        public String getValue() {
            return name();
        }
    }
}
