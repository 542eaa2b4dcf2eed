package kd.fi.fa.business.constants;

/**
 * Asset transfer bill (fa_asset_transfer).
 */
public class FaAssetTranfer {

    /** Business status of a transfer; the value is the stored fbizstatus. */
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
