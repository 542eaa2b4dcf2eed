package kd.fi.fa.business.utils;

import kd.bos.db.DBRoute;

/**
 * Constants of the fixed-asset application.
 */
public class FaConstants {
    /** The database route of the fixed-asset application. */
    public static final DBRoute faDBRoute = DBRoute.of("fa");
}
