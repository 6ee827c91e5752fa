/*
 * Drives ZoomablePanel's zoom buttons and its MouseNavigator with synthetic events over a 10 by 10
 * paintable. The tests check the zoom steps, dragging to move the view, the switch to zooming when
 * Shift goes down mid-drag, the end of that switch after a release, and moving while Space is
 * held. Mouse events go through dispatchEvent so the components' own listeners handle them. Key
 * events are handed straight to the view's key listeners, which skips focus handling. The last
 * test needs a real display and a Robot.
 */
package R.R;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import norrenix.view.Paintable;
import org.junit.jupiter.api.Test;

class ZoomNavigationTest {
    private final ZoomablePanel panel = new ZoomablePanel(new Paintable() {
        public void paint(java.awt.Graphics2D g) {
        }

        public Rectangle getBounds() {
            return new Rectangle(0, 0, 10, 10);
        }
    });
    private final ZoomView view = panel.view;
    private final MouseNavigator navigator = panel.navigator;

    private static MouseEvent mouse(Component c, int id, long when, int x, int y, int modifiers) {
        // Every event reports one click of BUTTON1, and the when argument lets a test tell which
        // event the navigator stored.
        return new MouseEvent(c, id, when, modifiers, x, y, 1, false, MouseEvent.BUTTON1);
    }

    private KeyEvent key(int id, long when, int modifiers, int code) {
        return new KeyEvent(view, id, when, modifiers, code, KeyEvent.CHAR_UNDEFINED);
    }

    /** Hands a key event to the view's key listeners, as the focus owner's dispatch does. */
    private void type(KeyEvent e) {
        for (java.awt.event.KeyListener l : view.getKeyListeners()) {
            if (e.getID() == KeyEvent.KEY_PRESSED) l.keyPressed(e); else l.keyReleased(e);
        }
    }

    private boolean forwarderInstalled() {
        // The forwarder counts as installed when any key listener on the view is a
        // KeyMouseForwarder.
        return Arrays.stream(view.getKeyListeners()).anyMatch(l -> l instanceof KeyMouseForwarder);
    }

    @Test
    void zoomInClickMultipliesByTheFactorAndStopsAtTheMaximum() {
        // Each click multiplies the zoom by 1.25 until the maximum clamps it. Twelve steps give
        // about 14.6 times the start, which the loop assumes is enough to reach the maximum.
        for (int i = 0; i < 12; i++) {
            double before = view.getZoom();
            panel.zoomInButton.dispatchEvent(mouse(panel.zoomInButton, MouseEvent.MOUSE_PRESSED, i, 5, 5, InputEvent.BUTTON1_DOWN_MASK));
            panel.zoomInButton.dispatchEvent(mouse(panel.zoomInButton, MouseEvent.MOUSE_RELEASED, i, 5, 5, 0));
            assertEquals(Math.min(before * 1.25, panel.getMaxZoom()), view.getZoom(), 1e-9);
        }
        assertEquals(panel.getMaxZoom(), view.getZoom());
        panel.zoomOutButton.dispatchEvent(mouse(panel.zoomOutButton, MouseEvent.MOUSE_PRESSED, 20, 5, 5, InputEvent.BUTTON1_DOWN_MASK));
        panel.zoomOutButton.dispatchEvent(mouse(panel.zoomOutButton, MouseEvent.MOUSE_RELEASED, 20, 5, 5, 0));
        // One zoom-out click multiplies by 0.8, the inverse of 1.25, so it undoes exactly one
        // step.
        assertEquals(panel.getMaxZoom() * 0.8, view.getZoom(), 1e-9);
    }

    @Test
    void dragMovesAndAChangedModifierActsOnTheReplayedDrag() {
        // The move gives the navigator a starting position. Pressing at 10,10 and dragging to
        // 30,15 shifts the offset by 20 and 5.
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_MOVED, 1, 10, 10, 0));
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_PRESSED, 2, 10, 10, InputEvent.BUTTON1_DOWN_MASK));
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_DRAGGED, 3, 30, 15, InputEvent.BUTTON1_DOWN_MASK));
        assertEquals(20, view.getOffsetX());
        assertEquals(5, view.getOffsetY());
        assertTrue(forwarderInstalled());
        assertEquals(Cursor.MOVE_CURSOR, view.getCursor().getType());

        // Shift mid-drag switches the modifier state and shows the north-resize cursor. It also
        // replays the last drag with the key event's time, which is why lastDragEvent now carries
        // when 4.
        type(key(KeyEvent.KEY_PRESSED, 4, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT));
        assertTrue(MouseNavigator.getModifierState(navigator));
        assertEquals(Cursor.N_RESIZE_CURSOR, view.getCursor().getType());
        assertEquals(4, navigator.lastDragEvent.getWhen());

        // Moving up from y 15 to 5 with Shift gives the expected zoom 1.01^10, about 1.105, one
        // factor of 1.01 per pixel, while the x offset stays 20, so the drag no longer moves the
        // view.
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_DRAGGED, 5, 30, 5, InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        assertEquals(Math.pow(1.01, 10), view.getZoom(), 1e-9);
        assertEquals(20, view.getOffsetX());
    }

    @Test
    void aNewerPressOrReleaseStopsTheReplay() {
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_MOVED, 1, 10, 10, 0));
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_PRESSED, 2, 10, 10, InputEvent.BUTTON1_DOWN_MASK));
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_DRAGGED, 3, 20, 10, InputEvent.BUTTON1_DOWN_MASK));
        // The release comes before Shift, so the key press neither switches mode nor replays, and
        // lastDragEvent keeps when 3.
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_RELEASED, 3, 20, 10, 0));
        type(key(KeyEvent.KEY_PRESSED, 4, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT));
        assertFalse(MouseNavigator.getModifierState(navigator));
        assertEquals(3, navigator.lastDragEvent.getWhen());
    }

    @Test
    void releasingTheTriggerKeyEndsForwardingAndDetachesTheListener() {
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_MOVED, 1, 10, 10, 0));
        // Space without a button held starts forwarding, so plain mouse moves act as a drag: 10 to
        // 14 shifts the offset by 4.
        type(key(KeyEvent.KEY_PRESSED, 2, 0, KeyEvent.VK_SPACE));
        assertTrue(MouseNavigator.isForwarding(navigator));
        assertTrue(forwarderInstalled());
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_MOVED, 3, 14, 10, 0));
        assertEquals(4, view.getOffsetX());

        // Releasing an unrelated key leaves forwarding in place; only the release of Space removes
        // the forwarder.
        type(key(KeyEvent.KEY_RELEASED, 4, 0, KeyEvent.VK_A));
        assertTrue(forwarderInstalled());
        type(key(KeyEvent.KEY_RELEASED, 5, 0, KeyEvent.VK_SPACE));
        assertFalse(MouseNavigator.isForwarding(navigator));
        assertFalse(forwarderInstalled());
    }

    /** In a real window, before any click: the zoom buttons leave keyboard focus to the view. */
    @Test
    void holdingSpaceMovesTheViewRightAfterTheWindowOpens() throws Exception {
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.add(panel);
        frame.setSize(300, 200);
        // Shown on the event thread through invokeAndWait, and the robot's 30 ms auto-delay and
        // waitForIdle let each event settle before the next.
        javax.swing.SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        try {
            java.awt.Robot robot = new java.awt.Robot();
            robot.setAutoDelay(30);
            robot.waitForIdle();
            java.awt.Point at = view.getLocationOnScreen();
            robot.mouseMove(at.x + 50, at.y + 50);
            robot.keyPress(KeyEvent.VK_SPACE);
            robot.mouseMove(at.x + 80, at.y + 60);
            robot.keyRelease(KeyEvent.VK_SPACE);
            robot.waitForIdle();
            // The offsets equal the 30 by 10 pointer move made while Space is held, which works
            // only if the view already has keyboard focus without a click.
            assertEquals(30, view.getOffsetX());
            assertEquals(10, view.getOffsetY());
        } finally {
            // Disposed in finally so a failed check does not leave the window open.
            frame.dispose();
        }
    }
}
