/*
 * Holds four insets fixed at construction, with no checks on sign or size. The constructor order
 * is top, left, bottom, right rather than clockwise, so arguments must follow it.
 */
package norrenix.geom;

/**
 * Four read-only insets: top, left, bottom and right.
 */
public final class Padding {
    private final double top;
    private final double left;
    private final double bottom;
    private final double right;

    public Padding(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public double getTop() {
        return top;
    }

    public double getLeft() {
        return left;
    }

    public double getBottom() {
        return bottom;
    }

    public double getRight() {
        return right;
    }
}
