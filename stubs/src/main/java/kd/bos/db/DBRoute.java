// Stand-in for the platform's database route: a logical database name (route key). In the platform a route
// resolves to a data source of the thread's current account; here every route and account share the one
// database of kd.bos.db.DB, so the key only names the route (TX.getWrittenRouteKey reports it).
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");

    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    // Any key, including null or an unknown one, gives a route; nothing is checked here.
    public static DBRoute of(String routeKey) {
        if (basedata.routeKey.equals(routeKey)) {
            return basedata;
        }
        if (base.routeKey.equals(routeKey)) {
            return base;
        }
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
