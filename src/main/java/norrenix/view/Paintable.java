/*
 * Declares painting onto a Graphics2D and the rectangle covered, both in graph coordinates.
 */
package norrenix.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something that paints itself in graph coordinates and knows the area it covers.
 */
public interface Paintable {
    void paint(Graphics2D g);

    Rectangle getBounds();
}
