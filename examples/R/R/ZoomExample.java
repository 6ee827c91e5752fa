/*
 * Opens a window holding a ZoomablePanel that paints one fixed shape: a filled oval, a thick line
 * and a rectangle.
 */
package R.R;

import norrenix.view.Paintable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Start of the zoomable view: a window with zoom buttons over a painted shape. Drag to move, Shift+drag
 * to zoom, hold Space and move the mouse to move.
 */
public class ZoomExample {
	public static void main(final String[] args) {
		// Swing components are created on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(() -> {
			final Paintable shape = new Paintable() {
				public void paint(final Graphics2D g) {
					g.setColor(new Color(0x3366cc));
					g.fillOval(40, 40, 160, 100);
					g.setColor(Color.DARK_GRAY);
					g.setStroke(new BasicStroke(3));
					g.drawLine(200, 90, 320, 200);
					g.drawRect(320, 200, 60, 40);
				}

				public Rectangle getBounds() {
					// The bounds cover all three figures: x runs from 40 to 380, the rectangle's
					// right edge (320+60), and y runs from 40 to 240, its bottom edge (200+40).
					return new Rectangle(40, 40, 340, 200);
				}
			};
			final JFrame frame = new JFrame("Zoomable panel");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new ZoomablePanel(shape));
			frame.setSize(480, 360);
			frame.setVisible(true);
		});
	}
}
