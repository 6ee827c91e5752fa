/*
 * Builds a panel with a row of buttons above a ZoomView and attaches a MouseNavigator to the view,
 * with Space as its trigger key. The two buttons use ZoomAction with the factors 1.25 and 0.8. A
 * press zooms once and starts the action's repeat timer, and the release stops it. getMinZoom and
 * getMaxZoom bound the zoom that mouse dragging sets, from 0.125 to 8.
 */
package R.R;

import norrenix.view.Paintable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A view of a painted content with zoom buttons and mouse navigation (drag to move, with Shift to
 * zoom; holding Space and moving the mouse moves too).
 */
public class ZoomablePanel extends JPanel {
	final ZoomView view;
	final JButton zoomInButton;
	final JButton zoomOutButton;
	final MouseNavigator navigator;

	public ZoomablePanel(final Paintable content) {
		super(new BorderLayout());
		view = new ZoomView(content);
		zoomInButton = createButton("+", new ZoomAction(this, 1.25, null));
		// 0.8 × 1.25 = 1, so one step in and one step out cancel each other.
		zoomOutButton = createButton("-", new ZoomAction(this, 0.8, null));
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(zoomInButton);
		buttons.add(zoomOutButton);
		add(buttons, BorderLayout.NORTH);
		add(view, BorderLayout.CENTER);
		// The navigator is made last because its constructor reads panel.view and registers
		// listeners on it; made earlier, it would find the view null.
		navigator = new MouseNavigator(this, KeyEvent.VK_SPACE);
	}

	double getMinZoom() {
		return 0.125;
	}

	double getMaxZoom() {
		return 8;
	}

	/**
	 * A press zooms once and starts the action's timer, which repeats it until the release.
	 */
	private static JButton createButton(final String text, final ZoomAction action) {
		final JButton button = new JButton(text);
		// keyboard focus stays with the view, so holding Space navigates from the start
		button.setFocusable(false);
		button.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				// The first zoom step runs at once, so a short click zooms even if the timer never
				// fires.
				action.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, text));
				action.zoomTimer.start();
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				// Releasing the button ends the repeats that the press started.
				action.zoomTimer.stop();
			}
		});
		return button;
	}
}
