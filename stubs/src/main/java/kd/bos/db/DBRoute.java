// Stand-in for the platform's DBRoute: names the database of an application. Every route leads to
// the one database that DB's setting names.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
