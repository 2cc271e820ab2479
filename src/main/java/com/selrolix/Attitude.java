package com.selrolix;

/**
 * <p>
 *     Orientation of the device.
 * </p>
 */
public class Attitude {

    private float[] quaternion;
    private float heading;
    private float stdDev;
    private int timestamp;

    Attitude(float[] q, float h, float sd) {
        quaternion = q;
        heading = h;
        stdDev = sd;
        timestamp = SelrolixSdk.sensorLogger.getLastSampleTime();
    }

    /**
     * @return the heading
     */
    public float getHeading() {
        return heading;
    }

    /**
     * @return the orientation quaternion (x, y, z, w)
     */
    public float[] getQuaternion() {
        return quaternion;
    }

    /**
     * @return the standard deviation of the heading value
     */
    public float getStdDev() {
        return stdDev;
    }

    /**
     * @return the time of the last sensor sample when this Attitude was created
     */
    public int getTimestamp() {
        return timestamp;
    }

    /**
     * @return the w component of the orientation quaternion
     */
    public float getW() {
        return quaternion[3];
    }

    /**
     * @return the x component of the orientation quaternion
     */
    public float getX() {
        return quaternion[0];
    }

    /**
     * @return the y component of the orientation quaternion
     */
    public float getY() {
        return quaternion[1];
    }

    /**
     * @return the z component of the orientation quaternion
     */
    public float getZ() {
        return quaternion[2];
    }
}
