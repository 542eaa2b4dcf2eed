package kd.fi.fa.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Errors as text.
 */
public class ThrowableHelper {

    /** The error with its stack trace. */
    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        // Causes and suppressed errors are included, as printStackTrace prints them.
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
