/* Stand-in for the host platform: the route to a database; the stand-in has one database. */
package kd.bos.db;

public class DBRoute {
    public DBRoute() {
    }

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
