package kd.fi.fa.business.enums;

/**
 * The kinds of card business that a check looks for.
 */
public enum BusyTypeDetailEnum {
    /** Changes of the real or financial card. */
    REAL_FIN_CHG
}
