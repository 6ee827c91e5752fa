/*
 * Turns mouse input on the view into panning and zooming of a ZoomablePanel. Drags and moves go
 * through record, which reads the zoom modifier and sets the cursor, and then through navigate,
 * which measures from lastX and lastY. Presses, moves and drags all share lastX and lastY, so each
 * step is measured from the previous event. Pressing a button or the trigger key installs one
 * KeyMouseForwarder on the component. The static accessors and onTriggerKeyReleased are how other
 * code reads and clears this state.
 */
package R.R;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Navigates a ZoomablePanel's view with the mouse: a drag moves the view, with the modifier held
 * it zooms instead. While the trigger key is held, moving the mouse moves the view too. During a
 * navigation a KeyMouseForwarder replays the last mouse event when the modifier key changes.
 */
class MouseNavigator extends MouseAdapter {
	MouseEvent lastMoveEvent;
	MouseEvent lastDragEvent;
	/**
	 * The last press or release.
	 */
	MouseEvent lastEvent;
	final JComponent component;

	private final ZoomablePanel panel;
	private final int triggerKeyCode;
	private KeyMouseForwarder forwarder;
	private boolean modifierState;
	private boolean buttonDown;
	private boolean triggerDown;
	private int lastX;
	private int lastY;

	MouseNavigator(final ZoomablePanel panel, final int triggerKeyCode) {
		this.panel = panel;
		this.component = panel.view;
		this.triggerKeyCode = triggerKeyCode;
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
		component.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				// VK_UNDEFINED turns the trigger key off. The triggerDown check ignores
				// auto-repeat, which keeps sending keyPressed while the key stays down.
				if (triggerKeyCode != KeyEvent.VK_UNDEFINED && e.getKeyCode() == triggerKeyCode && !triggerDown) {
					triggerDown = true;
					startForwarding();
				}
			}
		});
	}

	boolean isActive() {
		return component.isEnabled();
	}

	/**
	 * The modifier that turns a drag into zooming, in the form of InputEvent.getModifiers().
	 */
	int getModifierMask() {
		return InputEvent.SHIFT_MASK;
	}

	static boolean getModifierState(final MouseNavigator navigator) {
		return navigator.modifierState;
	}

	/**
	 * While a mouse button is down the navigation belongs to the mouse, not to the trigger key.
	 */
	static boolean isTriggerSuppressed(final MouseNavigator navigator) {
		return navigator.buttonDown;
	}

	static boolean isForwarding(final MouseNavigator navigator) {
		return navigator.buttonDown || navigator.triggerDown;
	}

	static int getTriggerKeyCode(final MouseNavigator navigator) {
		return navigator.triggerKeyCode;
	}

	static void setForwarder(final MouseNavigator navigator, final KeyMouseForwarder forwarder) {
		navigator.forwarder = forwarder;
	}

	void onTriggerKeyReleased() {
		// Nothing else in this class clears triggerDown, so until this is called every mouse move
		// keeps panning.
		triggerDown = false;
	}

	private void startForwarding() {
		// The forwarder is installed only once and later presses reuse it; setForwarder can
		// replace the one that is stored.
		if (forwarder == null) {
			forwarder = new KeyMouseForwarder(this);
			component.addKeyListener(forwarder);
		}
	}

	private void record(final MouseEvent e) {
		// Example: a drag with Shift held gives modifierState true and the north-resize cursor, so
		// that drag zooms; without Shift it shows the move cursor and pans.
		modifierState = (e.getModifiers() & getModifierMask()) != 0;
		component.setCursor(Cursor.getPredefinedCursor(modifierState ? Cursor.N_RESIZE_CURSOR : Cursor.MOVE_CURSOR));
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		lastEvent = e;
		// The press sets the starting point, so the first drag step is measured from where the
		// button went down.
		lastX = e.getX();
		lastY = e.getY();
		buttonDown = true;
		// With focus on the view, its key listeners, the trigger listener and the forwarder among
		// them, receive the key events.
		component.requestFocusInWindow();
		startForwarding();
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		lastEvent = e;
		buttonDown = false;
	}

	@Override
	public void mouseDragged(final MouseEvent e) {
		lastDragEvent = e;
		record(e);
		// A drag zooms or pans depending on the modifier, while a move with the trigger held
		// always pans.
		navigate(e, modifierState);
	}

	@Override
	public void mouseMoved(final MouseEvent e) {
		lastMoveEvent = e;
		record(e);
		if (triggerDown) {
			navigate(e, false);
		} else {
			// Without the trigger, a move only tracks the position, so a trigger pan that starts
			// later does not jump.
			lastX = e.getX();
			lastY = e.getY();
		}
	}

	/**
	 * Moves the view by the mouse's way since the last event, or zooms by its vertical part.
	 */
	private void navigate(final MouseEvent e, final boolean zoom) {
		final int dx = e.getX() - lastX;
		final int dy = e.getY() - lastY;
		lastX = e.getX();
		lastY = e.getY();
		if (zoom) {
			// Each pixel upward multiplies the zoom by 1.01. A drag 70 pixels up from zoom 1 gives
			// 1.01^70, about 2.0, and 70 pixels down gives about 0.5. The result is then clamped
			// to the panel's range.
			final double wanted = panel.view.getZoom() * Math.pow(1.01, -dy);
			panel.view.setZoom(Math.max(panel.getMinZoom(), Math.min(panel.getMaxZoom(), wanted)));
			panel.view.updateView();
		} else {
			// The view moves by the raw screen distance, whatever the zoom is.
			panel.view.moveBy(dx, dy);
		}
	}
}
