package com.selrolix;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Collects what the core reports while it reads a map file
 * ({@link SelroLixCore#jniLoadBuilding}) into a {@link Building} with its floors.
 */
final class BuildingHolder implements SelroLixCore.BuildingLoader {
    Building building;

    @Override
    public void loadBuilding(String buildingCode, String address, String country, int minZoom, int maxZoom) {
        building = new Building();
        building.id = toId(buildingCode);
        building.name = address;
        building.floors = new Floor[0];
    }

    @Override
    public void loadFloor(String buildingCode, String floorCode, int level, float width, float height, double[] georeference) {
        Floor floor = new Floor();
        floor.setFloorId(toId(floorCode));
        floor.setLevel(level);
        floor.setWidth(width);
        floor.setHeight(height);
        floor.setCoordinates(georeference);
        building.floors = Arrays.copyOf(building.floors, building.floors.length + 1);
        building.floors[building.floors.length - 1] = floor;
    }

    private static String toId(String code) {
        return SelrolixSdk.toHex16(new BigInteger(code, 16).longValue());
    }
}
