package R.R;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.Timer;

/**
 * Performs zooming by a fixed factor. The timer prompts delayed, repeated zooming actions.
 */
class ZoomAction extends AbstractAction {

	/**
	 * Prompts delayed, repeated zooming actions.
	 */
	final Timer zoomTimer;
	/**
	 * The factor to zoom by. Between 0 and 1, the plot is zoomed out, otherwise it's zoomed in.
	 */
	private final double zoomFactor;
	private final ZoomablePanel panel;

	public ZoomAction(final ZoomablePanel panel, final double factor, final Icon icon) {
		super();
		this.panel = panel;
		zoomFactor = factor;
		if (icon != null) putValue(Action.SMALL_ICON, icon);

		if (factor <= 0) {
			throw new IllegalArgumentException("Zoom factor must be greater than 0. Factors between 0 and 1 will cause a zoom out, a factor greater than 1 will lead to a zoom in..");
		}

		if (factor > 1) {
			putValue(Action.SHORT_DESCRIPTION, "Zoom In");
		}
		if (factor <= 1) {
			putValue(Action.SHORT_DESCRIPTION, "Zoom Out");
		}

		// After a 300 ms initial delay the timer fires every 60 ms, and each tick calls
		// actionPerformed on this action.
		zoomTimer = new Timer(60, this);
		zoomTimer.setInitialDelay(300);
	}

	/**
	 * Multiplies the current zoom, e.g. 2.0 with factor 1.5 gives 3.0, then clamps the result into
	 * the panel's range.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// do the zooming:
		double magnification = panel.view.getZoom() * zoomFactor;

		// constrain zoom level
		final double max = panel.getMaxZoom();
		if (magnification > max) {
			magnification = max;
		}
		// Min is applied after max, so if min exceeds max the result is min.
		final double min = panel.getMinZoom();
		if (magnification < min) {
			magnification = min;
		}
		panel.view.setZoom(magnification);

		panel.view.updateView();
	}
}
