/*
 * Turns callbacks from the native positioning core into state on the owning IndoorLocalizerImpl
 * and into events for its default listener and the remote service. Directions produced by
 * onDirection are held on the owner and attached to its last location, if there is one. They are
 * also attached to the next position from onPosition, which then clears them. onFloorChange sets
 * floorChanged so that the following onReady is absorbed instead of reporting registration
 * complete.
 */
package com.selrolix;

final class IndoorEventHandler implements SelroLixCore.IndoorListener {
    private IndoorLocalizerImpl owner;

    IndoorEventHandler(IndoorLocalizerImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void onDirection(int type, int point, float x, float y, float z, float trueX, float trueY, float trueZ) {
        // Type 2 fetches the guidance route from the core and keeps only its first available
        // route, type 3 clears the route, and any other type leaves the current route in place.
        if (type == 2) {
            RouteResultBuilder routeResultBuilder = new RouteResultBuilder();
            SelroLixCore.jniGetGuidanceRoute(routeResultBuilder);
            if (routeResultBuilder.result != null) {
                if (!routeResultBuilder.result.availableRoutes.isEmpty())
                    owner.route = routeResultBuilder.result.availableRoutes.iterator().next();
                else
                    owner.route = null;
            } else
                owner.route = null;

        } else
        if (type == 3)
            owner.route = null;
        owner.directions = new IndoorDirections((byte)type, point, x, y, z, trueX, trueY, trueZ, owner.route);
        if (owner.lastLocation != null) {
            owner.lastLocation.directions = owner.directions;
        }
    }

    @Override
    public final void onFloorChange(int floorNumber) {
        // Only floor numbers below the building's floor count are acted on; without a building the
        // change is ignored.
        if (owner.building != null && floorNumber < owner.building.getFloors().length) {
            owner.floorChanged = true;
            owner.floorNumber = floorNumber;
            Floor floor = owner.building.getFloors()[floorNumber];
            owner.defaultListener.onFloorChanged(floor);
            SelrolixSdk.getRemoteService().sendKey(floor.getId());
        }
    }

    @Override
    public final void onPosition(int time, float X, float Y, double latitude, double longitude, byte region, float confidence, int step) {
        IndoorLocation location = new IndoorLocation();
        location.x = X;
        location.y = Y;
        // The region byte is stored as strength and the confidence as radius.
        location.strength = region;
        location.radius = confidence;
        location.steps = step;
        location.directions = owner.directions;
        location.timestamp = time;

        location.geodeticCoordinates = new double[]{latitude, longitude};

        String floorTid = null;

        // The floor is looked up in the shared cache by the owner's selected id, and falls back to
        // the building's first floor when that finds nothing.
        if (CachingBuildingManager.floorsById != null) {
            location.floor = CachingBuildingManager.floorsById.get(owner.selectedId);
            if (location.floor != null)
                floorTid = location.floor.getId();
        }

        if (location.floor == null && owner.building != null && owner.building.getFloors().length> 0) {
            location.floor = owner.building.getFloors()[0];
            floorTid = location.floor.getId();
        }
        String buildingTid = owner.building != null ? owner.building.getId() : null;
        ChunkTracker.getInstance().track(latitude, longitude, buildingTid, floorTid, null);
        owner.defaultListener.onLocationUpdate(location);
        SelrolixSdk.getRemoteService().sendSensorData(X, Y, confidence, region);
        // Cleared so the same directions are attached to only one position update.
        owner.directions = null;
    }

    @Override
    public final void onReady() {
        if (!owner.floorChanged) {
            owner.defaultListener.onRegistrationComplete();
        }
        else {
            owner.floorChanged = false;
        }
    }
}
