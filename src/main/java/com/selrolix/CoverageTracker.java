/*
 * Holds a 576-cell boolean grid, a counter and an Orientation, starting with every cell false and
 * the count at zero.
 */
package com.selrolix;

final class CoverageTracker {
    static final double[] UNIT_SCALE = {1.0, 1.0, 1.0};
    boolean[] cells;
    int count;
    Orientation orientation;

    CoverageTracker() {
        this.orientation = new Orientation();
        this.count = 0;
        this.cells = new boolean[576];
    }
}
