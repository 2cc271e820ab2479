/*
 * Stores roll, pitch, yaw and a last time, and wraps angles into the range 0 to 2π.
 */
package com.selrolix;

final class Orientation {
    double roll;
    double pitch;
    double yaw;
    int lastTime;

    /**
     * Example: 7 gives 7 mod 2π ≈ 0.717, -1 gives ≈ 5.283 and -7 gives 2π - 0.717 ≈ 5.566; values
     * from 0 to 2π, 2π included, come back unchanged.
     */
    static double wrapAngle(double theta) {
        if (theta > 2 * Math.PI)
            return theta % (2*Math.PI);
        else if (theta < 0) {
            if (theta < -2*Math.PI)
                return (2*Math.PI - (-theta % (2*Math.PI)));
            else
                return theta + 2*Math.PI;
        }
        else
            return theta;
    }
}
