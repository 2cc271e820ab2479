/*
 * A route is an ordered list of nodes plus a cost. Each Node carries a floor level, a short id,
 * latitude/longitude and planar x/y, and holds a reference to its enclosing Route. Fields are
 * filled within the package, and the public surface is getters only.
 */
package com.selrolix;

import java.util.ArrayList;
import java.util.Collection;

public class Route {
    float cost;
    ArrayList<Node> nodes = new ArrayList<>();

    public class Node {
        byte floorLevel;
        short id;
        double latitude;
        double longitude;
        private Route outerRoute = Route.this;
        float x;
        float y;

        Node() {
        }

        public double getLatitude() {
            return this.latitude;
        }

        public double getLongitude() {
            return this.longitude;
        }

        public float getX() {
            return this.x;
        }

        public float getY() {
            return this.y;
        }

        public short getId() {
            return this.id;
        }

        public byte getFloorLevel() {
            return this.floorLevel;
        }
    }

    Route() {
    }

    public int getNodeCount() {
        return this.nodes.size();
    }

    public Node getNode(int index) {
        // Throws IndexOutOfBoundsException for any index outside 0 to getNodeCount() - 1.
        return this.nodes.get(index);
    }

    public Collection<Node> getNodeCollection() {
        // Returns the live list, not a copy, so a caller's changes alter this route.
        return this.nodes;
    }

    public float getCost() {
        return this.cost;
    }
}
