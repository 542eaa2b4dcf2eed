/* Stand-in for the host platform: a bill's status, stored as its name (A saved, B submitted, C audited, D). */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C, D
}
