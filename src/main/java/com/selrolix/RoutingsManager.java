/*
 * Route-finding entry point with two overloads. One takes planar x/y within a start building; the
 * other takes latitude/longitude with separate start and end buildings. Both take an exclude-types
 * byte array and a RouteCallback that reports a RoutingResult or a SelroLixError.
 */
package com.selrolix;

public class RoutingsManager {

    public interface RouteCallback {
        void onError(SelroLixError selrolixError);

        void onRouteFound(RoutingResult routingResult);
    }

    RoutingsManager() {
    }

    public void findRoute(String startBuildingId, int startFloor, float startX, float startY, int endFloor, float endX, float endY, byte[] excludeTypes, RouteCallback callback) throws Exception {
    }

    public void findRoute(String startBuildingId, int startFloor, double startLatitude, double startLongitude, String endBuildingId, int endFloor, double endLatitude, double endLongitude, byte[] excludeTypes, RouteCallback callback) throws Exception {
    }
}
