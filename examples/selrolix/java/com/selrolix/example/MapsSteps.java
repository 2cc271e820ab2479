package com.selrolix.example;

import android.content.Context;
import android.graphics.Bitmap;

import com.selrolix.Beacon;
import com.selrolix.BeaconsManager;
import com.selrolix.Building;
import com.selrolix.BuildingManager;
import com.selrolix.Feature;
import com.selrolix.FileCallback;
import com.selrolix.Floor;
import com.selrolix.ProgressCallback;
import com.selrolix.Route;
import com.selrolix.RoutingResult;
import com.selrolix.RoutingsManager;
import com.selrolix.SelroLix;
import com.selrolix.SelroLixError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Buildings, floors, maps, features, images, resources, beacons and routes, as an app asks for them. */
final class MapsSteps {
    static final String HQ = "5e1a000000000001", GROUND = "5e1a000000000101", LIBRARY = "5e1a000000000002";

    /** Prints what a job hands to its callback and keeps it. */
    static final class Job implements BuildingManager.BuildingListCallback, BuildingManager.BuildingCallback,
            BuildingManager.FloorCallback, BuildingManager.FeatureCallback, Building.ResourceCallback, FileCallback,
            ProgressCallback, Floor.ImageCallback, Floor.FeaturesCallBack, BeaconsManager.BeaconsListCallback,
            RoutingsManager.RouteCallback {
        final String name;
        volatile Object value;

        Job(String name) {
            this.name = name;
        }

        void done(Object result) {
            SelroLixExample.step(name, result);
            value = result;
        }

        public void onError(SelroLixError error) { done("error " + SelroLixExample.error(error)); }
        public void onBuildingListReceived(Collection<Building> list) {
            List<String> names = new ArrayList<>();
            for (Building b : list) {
                names.add(b.getName() + " (" + b.getId() + ", " + b.getFloors().length + " floors)");
            }
            done(names);
            value = list;
        }
        public void onBuildingReceived(Building result) { done(result.getName()); }
        public void onFloorReceived(Floor result) { done(result.getName()); }
        public void onFeatureReceived(String building, String floor, Feature f) { done(building + " / " + floor + ": " + f.getValue("name") + " " + f.getTags()); }
        public void onSuccess(String text) { done(text.replace('\n', ' ')); }
        public void onFileReceived(String fileName) { done(fileName); }
        public void onCompleted() { done("completed"); }
        public void onImageReceived(Bitmap image) { done("Bitmap " + image.getWidth() + "x" + image.getHeight()); }
        public void onFeaturesReceived(Collection<Feature> features) {
            List<String> names = new ArrayList<>();
            for (Feature f : features) {
                names.add(f.getValue("name") + " (category " + f.getCategory() + ", floor " + f.getFloorLevel() + ")");
            }
            done(names);
        }
        public void onBeaconsList(Collection<Beacon> beacons) {
            List<String> list = new ArrayList<>();
            for (Beacon b : beacons) {
                list.add(b.getId() + " at " + b.getX() + "," + b.getY());
            }
            done(list);
        }
        public void onRouteFound(RoutingResult result) {
            List<String> routes = new ArrayList<>();
            for (Route r : result.getAvailableRoutes()) {
                routes.add(r.getNodeCount() + " nodes, " + r.getCost() + " m");
            }
            done(routes + ", invalid points " + result.getInvalidPointsIDs());
        }
        public void onProgress(int percent) { }
    }

    interface Call {
        void start(Job job) throws Exception;
    }

    static Job ask(String name, Call call) throws Exception {
        Job job = new Job(name);
        call.start(job);
        for (int i = 0; i < 500 && job.value == null; i++) {
            SelroLixExample.pump(20);
        }
        return job;
    }

    static void run(Context context) throws Exception {
        final BuildingManager buildings = SelroLix.getBuildingManager();
        final RoutingsManager routes = SelroLix.getRoutingsManager();
        // behind the activation check: the licence server refuses it, so each app callback gets the refusal
        ask("requestBuildingByID", job -> buildings.requestBuildingByID(HQ, job));
        ask("requestFloorByID", job -> buildings.requestFloorByID(GROUND, job));
        ask("requestNearestBuildings", job -> buildings.requestNearestBuildings(job));
        ask("requestUserBuildings", job -> buildings.requestUserBuildings(job));
        ask("requestCachedBuildings", job -> buildings.requestCachedBuildings(job));
        ask("requestSaveOnCache", job -> buildings.requestSaveOnCache(Arrays.asList(HQ, LIBRARY), job));
        ask("findRoute indoor", job -> routes.findRoute(HQ, 0, 100f, 100f, 1, 900f, 700f, null, job));
        ask("findRoute universal", job -> routes.findRoute(HQ, 1, 45.4608, 9.1905, LIBRARY, 0, 45.4610, 9.1944, null, job));

        // not gated
        Object box = ask("requestBoundBuildings", job -> buildings.requestBoundBuildings(45.45, 9.18, 45.47, 9.20, job)).value;
        final Building hq = ((Collection<Building>) box).iterator().next();
        final Floor ground = hq.getFloors()[0];
        ask("requestFeatureByTag shop", job -> buildings.requestFeatureByTag("shop", job));
        ask("requestTranslateForeignID hq-milano", job -> buildings.requestTranslateForeignID("hq-milano", job));
        ask("requestBeaconsList " + GROUND, job -> SelroLix.getBeaconsManager().requestBeaconsList(GROUND, job));
        ask("Floor.requestFeatures", job -> ground.requestFeatures("", null, (short) 10, job));
        ask("Floor.requestImage", job -> ground.requestImage(job));
        ask("Floor.requestImageFile (cached)", job -> ground.requestImageFile(job));
        ask("Floor.requestImageFile, then cancelImageRequest", job -> {
            hq.getFloors()[1].requestImageFile(job);
            hq.getFloors()[1].cancelImageRequest();
        });
        ask("Building.requestResourceString", job -> hq.requestResourceString("info/welcome.txt", job));
        ask("Building.requestResourceFile", job -> hq.requestResourceFile("info/welcome.txt", job));
        double[] geo = ground.getGeodeticCoordinates(500, 400);
        SelroLixExample.step("Floor.getGeodeticCoordinates(500,400)", Arrays.toString(geo));
        SelroLixExample.step("Floor.getFloorCoordinates", Arrays.toString(ground.getFloorCoordinates(geo[0], geo[1])));
        SelroLixExample.step("Floor.getHeading", ground.getHeading());
    }
}
