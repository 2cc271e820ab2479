package com.selrolix;

import java.util.Collection;

public class RoutingResult {
    Collection<Route> availableRoutes;
    Collection<Integer> invalidPointsIds;

    RoutingResult() {
    }

    public Collection<Route> getAvailableRoutes() {
        return this.availableRoutes;
    }

    public Collection<Integer> getInvalidPointsIDs() {
        return this.invalidPointsIds;
    }
}
