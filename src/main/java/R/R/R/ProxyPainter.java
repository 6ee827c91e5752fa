/*
 * Forwards painting and bounds queries to a replaceable Paintable target. With no target set it
 * paints nothing and reports a new empty Rectangle.
 */
package R.R.R;

import norrenix.view.Paintable;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class ProxyPainter implements Paintable {

    private Paintable target;

    public Paintable getTarget() {
        return target;
    }

    public void setTarget(Paintable target) {
        this.target = target;
    }

    public void paint(Graphics2D g) {
        if(target != null) target.paint(g);
    }

    public Rectangle getBounds() {
        return target != null ? target.getBounds() : new Rectangle();
    }

}
