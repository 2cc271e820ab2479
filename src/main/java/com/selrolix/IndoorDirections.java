package com.selrolix;

/**
 * Guidance towards the destination set with IndoorLocalizer.setDestination, as computed by the
 * localization core.
 */
public class IndoorDirections {
    private byte type;
    private int leftRight;
    private float turnAngle;
    private float turnAmount;
    private float overlappedPercent;
    private float overlappedDistance;
    private float angleToDestination;
    private float coverage;
    private Route route;

    IndoorDirections(byte type, int leftRight, float turnAngle, float turnAmount, float overlappedPercent,
                     float overlappedDistance, float angleToDestination, float coverage, Route route) {
        this.type = type;
        this.leftRight = leftRight;
        this.turnAngle = turnAngle;
        this.turnAmount = turnAmount;
        this.overlappedPercent = overlappedPercent;
        this.overlappedDistance = overlappedDistance;
        this.angleToDestination = angleToDestination;
        this.coverage = coverage;
        this.route = route;
    }

    /**
     * @return the kind of update: 2 when a new route was computed, 3 when the route was cleared
     */
    public byte getType() {
        return type;
    }

    /**
     * @return the side of the next turn
     */
    public int getLeftRight() {
        return leftRight;
    }

    /**
     * @return the angle of the next turn
     */
    public float getTurnAngle() {
        return turnAngle;
    }

    /**
     * @return the amount of the next turn
     */
    public float getTurnAmount() {
        return turnAmount;
    }

    /**
     * @return the part of the route already covered, in percent
     */
    public float getOverlappedPercent() {
        return overlappedPercent;
    }

    /**
     * @return the distance already covered along the route
     */
    public float getOverlappedDistance() {
        return overlappedDistance;
    }

    /**
     * @return the angle towards the destination
     */
    public float getAngleToDestination() {
        return angleToDestination;
    }

    /**
     * @return the coverage of the guidance
     */
    public float getCoverage() {
        return coverage;
    }

    /**
     * @return the route to the destination, or null
     */
    public Route getRoute() {
        return route;
    }
}
