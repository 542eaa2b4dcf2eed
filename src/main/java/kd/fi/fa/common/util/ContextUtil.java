package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

/**
 * The context of the current request.
 */
public class ContextUtil {

    /** The current user of the request. */
    public static Long getUserId() {
        // Read anew from the request context on every call.
        return RequestContext.get().getCurrUserId();
    }
}
