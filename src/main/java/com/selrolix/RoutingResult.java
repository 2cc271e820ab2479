/*
 * Result of route finding: the available routes plus the IDs of invalid points. Both are returned
 * as stored, so each is null until assigned.
 */
package com.selrolix;

import java.util.Collection;
import java.util.List;

public class RoutingResult {
    List<Route> availableRoutes;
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
