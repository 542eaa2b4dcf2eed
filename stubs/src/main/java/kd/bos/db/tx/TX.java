/* Stand-in for the host platform: starts transactions. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    /** A transaction of its own; on the stand-in's one connection it joins one already open. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
