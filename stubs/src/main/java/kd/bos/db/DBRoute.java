// Stand-in for the platform's database route, written for this project's callers; not the platform itself.
package kd.bos.db;

/**
 * Every route ("imsc", "eip", "sys", ...) leads to the stand-in's one database.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
