/*
 * Immutable start and end coordinates of a swipe, stored as doubles. Each coordinate can be read
 * through two getters that return the same field. equals and hashCode compare all four values.
 */
package app.ios.wda;

public final class IosSwipePoints {
    private final double startX;
    private final double startY;
    private final double endX;
    private final double endY;

    public IosSwipePoints(double startX, double startY, double endX, double endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public final double getStartX() {
        return this.startX;
    }

    public final double getStartY() {
        return this.startY;
    }

    public final double getEndX() {
        return this.endX;
    }

    public final double getEndY() {
        return this.endY;
    }

    /**
     * The getSwipe getters return exactly the same fields as getStartX, getStartY, getEndX and
     * getEndY.
     */
    public final double getSwipeStartX() {
        return this.startX;
    }

    public final double getSwipeStartY() {
        return this.startY;
    }

    public final double getSwipeEndX() {
        return this.endX;
    }

    public final double getSwipeEndY() {
        return this.endY;
    }

    @Override
    public String toString() {
        return "IosSwipePoints(startX=" + this.startX + ", startY=" + this.startY + ", endX=" + this.endX + ", endY=" + this.endY + ")";
    }

    @Override
    public int hashCode() {
        return ((((Double.hashCode(this.startX) * 31) + Double.hashCode(this.startY)) * 31) + Double.hashCode(this.endX)) * 31 + Double.hashCode(this.endY);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IosSwipePoints)) {
            return false;
        }
        IosSwipePoints iosSwipePoints = (IosSwipePoints) other;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0. This matches
        // Double.hashCode, so equal points always hash alike.
        if (Double.compare(this.startX, iosSwipePoints.startX) != 0 || Double.compare(this.startY, iosSwipePoints.startY) != 0 || Double.compare(this.endX, iosSwipePoints.endX) != 0 || Double.compare(this.endY, iosSwipePoints.endY) != 0) {
            return false;
        }
        return true;
    }
}
