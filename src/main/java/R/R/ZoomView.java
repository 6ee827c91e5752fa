/*
 * Keeps a zoom factor and a screen offset and applies them when painting. setZoom only stores the
 * value, so callers call updateView to show it, while moveBy repaints by itself.
 */
package R.R;

import norrenix.view.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Paints its content scaled by the zoom and moved by the offset that mouse navigation sets.
 */
class ZoomView extends JComponent {
	private final Paintable content;
	private double zoom = 1;
	private double offsetX;
	private double offsetY;

	ZoomView(final Paintable content) {
		this.content = content;
		setFocusable(true);
	}

	double getZoom() {
		return zoom;
	}

	void setZoom(final double zoom) {
		this.zoom = zoom;
	}

	/**
	 * Moves the shown area by the given screen distance.
	 */
	void moveBy(final double dx, final double dy) {
		offsetX += dx;
		offsetY += dy;
		updateView();
	}

	double getOffsetX() {
		return offsetX;
	}

	double getOffsetY() {
		return offsetY;
	}

	void updateView() {
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(final Graphics g) {
		// Painting works on a copy of the Graphics, so the translate and the scale don't leak into
		// other painting; the copy is disposed afterwards.
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(offsetX, offsetY);
		// The offset is applied first, so it is in screen pixels, and then the scale. Example:
		// with offset (10, 20) and zoom 2, the content point (5, 5) lands at screen (20, 30).
		g2.scale(zoom, zoom);
		content.paint(g2);
		g2.dispose();
	}
}
