// Part of the cloud stand-in (see CloudServer): the home-router (SHP) service's calls.
package cloud;

final class ShpRoutes {
    private ShpRoutes() {
    }

    static void register(CloudServer server) {
    }
}
