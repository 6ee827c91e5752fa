package R.R;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

/**
 * A helper class which forwards KeyEvents as MouseEvents to the {@link MouseNavigator}, so that changed modifier keys
 * take effect even when there is no mouse movement.
 */
class KeyMouseForwarder implements KeyListener {
	private final MouseNavigator mn;

	KeyMouseForwarder(final MouseNavigator navigator) {
		mn = navigator;
	}

	/**
	 * Convert a KeyEvent to a dragged or moved MouseEvent, built from the last recorded mouse event, and forward it to
	 * the MouseNavigator. The event is only forwarded if no newer event has been recorded. The MouseEvent's modifiers
	 * are taken from the KeyEvent.
	 * 
	 * @param e the key event to forward
	 */
	private void forward(final KeyEvent e) {
		// Forwards only when the key event's masked modifier state differs from the navigator's
		// recorded state and both a move and a drag event exist.
		if (mn.isActive()
				&& (e.getModifiers() & mn.getModifierMask()) != 0 != MouseNavigator.getModifierState(mn) && mn.lastMoveEvent != null
				&& mn.lastDragEvent != null) {
			if (mn.lastMoveEvent.getWhen() < mn.lastDragEvent.getWhen()) {
				// A later recorded event means this drag was already superseded, so replaying it
				// would be stale.
				if (mn.lastEvent != null && mn.lastEvent.getWhen() >= mn.lastDragEvent.getWhen())
					return;
				// The timestamp is one past the recorded drag, so the replay counts as newer than
				// it.
				mn.mouseDragged(new MouseEvent(mn.lastDragEvent.getComponent(), mn.lastDragEvent.getID(), mn.lastDragEvent.getWhen() + 1, e.getModifiersEx(),
						mn.lastDragEvent.getX(), mn.lastDragEvent.getY(), 0, false));
				// Unless the global flag is set, only the newer drag is replayed, not the move.
				if (!Flags.alternate)
					return;
			}
			if (mn.lastEvent == null || mn.lastEvent.getWhen() < mn.lastMoveEvent.getWhen())
				mn.mouseMoved(new MouseEvent(mn.lastMoveEvent.getComponent(), mn.lastMoveEvent.getID(), mn.lastMoveEvent.getWhen() + 1, e.getModifiersEx(), mn.lastMoveEvent.getX(),
						mn.lastMoveEvent.getY(), 0, false));
		}
	}

	/**
	 * Do nothing for a typed key.
	 * 
	 * @param e the typed KeyEvent
	 * @see KeyMouseForwarder
	 */
	@Override
	public void keyTyped(final KeyEvent e) {
		// do nothing for typed keys
	}

	/**
	 * Forward the KeyEvent to a MouseEvent.
	 * 
	 * @param e the pressed KeyEvent
	 * @see KeyMouseForwarder#keyReleased(KeyEvent)
	 */
	@Override
	public void keyPressed(final KeyEvent e) {
		forward(e);
	}

	/**
	 * 1) Forward the KeyEvent to a MouseEvent. 2) Notify the MouseNavigator if the configured trigger key was released.
	 * 3) Remove this forwarder from the MouseNavigator's component once forwarding is no longer needed.
	 * 
	 * @param e the released KeyEvent
	 * @see KeyMouseForwarder
	 */
	@Override
	public void keyReleased(final KeyEvent e) {
		forward(e);

		if (!MouseNavigator.isTriggerSuppressed(mn) && MouseNavigator.isForwarding(mn) && MouseNavigator.getTriggerKeyCode(mn) != KeyEvent.VK_UNDEFINED
				&& e.getKeyCode() == MouseNavigator.getTriggerKeyCode(mn)) {
			mn.onTriggerKeyReleased();
		}

		// Once forwarding ends, the listener detaches itself and clears the navigator's reference
		// to it.
		if (!MouseNavigator.isForwarding(mn)) {
			mn.component.removeKeyListener(this);
			MouseNavigator.setForwarder(mn, null);
		}
	}

}
