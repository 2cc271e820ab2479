/*
 * Handles route searches through two overloads. One searches across buildings using double
 * coordinates, where either building id may be null. The other searches within a single building
 * using float coordinates. Both validate their input, lowercase the ids, and refresh through the
 * building manager any cache entry that isCacheStale reports stale for the value 3600 before
 * routing. The single-building search runs the native route finder and posts one result runnable
 * to the main thread. The cross-building search requests routing tiles and finishes in
 * UniversalRouteCallback. When no refresh is needed, the work instead waits for activation in
 * RouteRequestCallback or PairRouteRequestCallback.
 */
package com.selrolix;

import java.util.ArrayList;
import java.util.Arrays;

final class RouteFinder extends RoutingsManager {
    /*default*/ RouteFinder() {}

    @Override
    public final void findRoute(final String buildingId, final int floorIndex, final double startX, final double startY, final String endBuildingId, final int endFloorIndex, final double endX, final double endY, final byte[] options, final RouteCallback callback) throws Exception {
        // A null callback is rejected before any work, since every outcome is reported through it.
        if (callback == null) {
            throw new Exception("The parameters buildingId (16 hex-characters) and callback must be specified.");
        }
        // Either id may be null in this overload. A non-null id that fails isValidHex raises an
        // exception before anything is queued.
        if ((buildingId != null && !SelrolixSdk.isValidHex(buildingId)) || (endBuildingId != null && !SelrolixSdk.isValidHex(endBuildingId))) {
            throw new Exception("The buildingId parameters must be 16 hex-characters values or null.");
        }

        // Holds zero, one or two lowercased ids whose cache is stale. If both ids name the same
        // stale building, it is added twice.
        final ArrayList list = new ArrayList();

        final String lowerId;
        if (buildingId != null) {
            // Lowercasing here means cache checks, refreshes and native calls all receive the same
            // form of the id.
            lowerId = buildingId.toLowerCase();
            if (CachingBuildingManager.isCacheStale(lowerId, 3600)) {
                list.add(lowerId);
            }
        } else {
            lowerId = null;
        }

        final String lowerEndId;
        if (endBuildingId != null) {
            lowerEndId = endBuildingId.toLowerCase();
            if (CachingBuildingManager.isCacheStale(lowerEndId, 3600)) {
                list.add(lowerEndId);
            }
        } else {
            lowerEndId = null;
        }

        // When any entry is stale, the refresh replaces the activation step. Routing starts in
        // onCompleted, and the method returns without calling ensureActivated.
        if (!list.isEmpty()) {
            SelroLix.getBuildingManager().requestSaveOnCache(list, new ProgressCallback() {
                @Override
                public final void onProgress(int progress) {
                }

                @Override
                public final void onCompleted() {
                    // The list captured above is touched as a whole, so it must not be changed
                    // between the refresh request and this call.
                    CachingBuildingManager.touchCacheFiles(list);
                    final UniversalRouteCallback universalRouteCallback = new UniversalRouteCallback(RouteFinder.this, callback, lowerId, floorIndex, lowerEndId, endFloorIndex, startX, startY, endX, endY, options);
                    SelroLixCore.jniRequestTilesForUniversalRouting(new RouteResultBuilder(universalRouteCallback), startX, startY, endX, endY);
                }

                @Override
                public final void onError(SelroLixError error) {
                    // Refresh errors go straight to the caller, not through runOnMainThread.
                    callback.onError(error);
                }
            });
            return;
        }

        // With fresh caches no refresh runs, and routing continues in
        // PairRouteRequestCallback.onResult after activation.
        SelroLix.ensureActivated(new PairRouteRequestCallback(this, callback, lowerId, floorIndex, startX, startY, lowerEndId, endFloorIndex, endX, endY, options));
    }

    @Override
    public final void findRoute(final String buildingId, final int floorIndex, final float startX, final float startY, final int endFloorIndex, final float endX, final float endY, final byte[] options, final RouteCallback callback) throws Exception {
        // Here buildingId is required. A null callback or an id failing isValidHex raises the
        // exception.
        if (callback == null || !SelrolixSdk.isValidHex(buildingId)) {
            throw new Exception("The parameters buildingId (16 hex-characters) and callback must be specified.");
        }

        final String lowerId = buildingId.toLowerCase();
        // A stale cache is refreshed and routed in onCompleted. Otherwise RouteRequestCallback
        // repeats the same validation and search once activation completes.
        if (CachingBuildingManager.isCacheStale(lowerId, 3600)) {
            SelroLix.getBuildingManager().requestSaveOnCache(Arrays.asList(new String[] { lowerId }), new ProgressCallback() {
                @Override
                public final void onProgress(int i) {
                }

                @Override
                public final void onCompleted() {
                    Building building = CachingBuildingManager.buildingsById.get(lowerId);
                    CachingBuildingManager.touchCacheFile(building);

                    // Both indexes must lie in [0, floor count). With 3 floors, indexes 0, 1 and 2
                    // pass, while 3 or -1 posts InvalidFloorRunnable. A building still missing
                    // from buildingsById after the refresh also ends here.
                    if (building != null && (floorIndex < building.getFloors().length && floorIndex >= 0 && endFloorIndex >= 0 && endFloorIndex < building.getFloors().length)) {
                        SelrolixSdk.reportPosition(building, floorIndex, endFloorIndex, endX, endY, "route");
                        UsageLogger.getInstance().logEvent((byte)6);
                        // This local shadows the method's buildingId parameter and holds the
                        // building's own id for the cache path lookup.
                        String buildingId = building.getId();

                        try {
                            String filePath = CachingBuildingManager.getCacheFilePath(buildingId);
                            RouteResultBuilder routeResultBuilder = new RouteResultBuilder();

                            // Native calls are serialized on SelroLix.coreListener, the same lock
                            // the sensor writers hold around their native writes.
                            synchronized (SelroLix.coreListener) {
                                SelroLixCore.jniFindRoute(routeResultBuilder, filePath, floorIndex, startX, startY, endFloorIndex, endX, endY, options);
                            }

                            // A result counts as found if it holds any route or any invalid point
                            // id. Only when both lists are empty is it reported as no route.
                            if (routeResultBuilder.result.availableRoutes.isEmpty() && routeResultBuilder.result.invalidPointsIds.isEmpty()) {
                                SelrolixSdk.runOnMainThread(new NoRouteRunnable(RouteFinder.this, callback));
                            } else {
                                SelrolixSdk.runOnMainThread(new RouteFoundRunnable(RouteFinder.this, callback, routeResultBuilder));
                            }
                        } catch (Exception e) {
                            // Any exception from the cache path lookup or the native search
                            // becomes a plain routing failure.
                            SelrolixSdk.runOnMainThread(new RouteFailedRunnable(RouteFinder.this, callback));
                        }

                    } else {
                        SelrolixSdk.runOnMainThread(new InvalidFloorRunnable(RouteFinder.this, callback));
                    }
                }

                @Override
                public final void onError(SelroLixError error) {
                    callback.onError(error);
                }
            });
        } else {
            SelroLix.ensureActivated(new RouteRequestCallback(this, callback, lowerId, floorIndex, startX, startY, endFloorIndex, endX, endY, options));
        }
    }

}
