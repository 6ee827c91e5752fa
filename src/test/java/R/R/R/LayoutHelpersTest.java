/*
 * Tests the layout helpers. A LayoutItem's size is held at or above both its base size and the
 * size measured from its layout profile, and a copy shares some state with its source but not all.
 * ItemIterator walks an AppFlags' two lists in a fixed order, and ProxyPainter forwards to an
 * optional target. Item supplies measure as top plus bottom inset and counts updateSizes calls on
 * the state from createState, so each test can see when a change was announced.
 */
package R.R.R;

import static org.junit.jupiter.api.Assertions.*;

import R.R.AppFlags;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import norrenix.geom.Padding;
import norrenix.view.Paintable;
import org.junit.jupiter.api.Test;

class LayoutHelpersTest {

    /** Measures a profile by its vertical insets and counts the size-change notices. */
    static class Item extends LayoutItem {
        int notices;

        Item(double size, double baseSize, Padding profile) {
            super(size, baseSize, profile);
        }

        Item(Item other) {
            super(other);
        }

        double measure(Padding profile) {
            return profile.getTop() + profile.getBottom();
        }

        LayoutContainer createState() {
            return new LayoutContainer() {
                void updateSizes() {
                    notices++;
                }
            };
        }

        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(0, 0, getSize(), getSize());
        }
    }

    @Test
    void sizeNeverFallsBelowBaseOrProfileAndNoticesOnlyRealChanges() {
        // Padding(5, 0, 10, 0) measures 5 + 10 = 15, the base is 20 and the request 10, so the
        // largest, 20, wins.
        Item item = new Item(10, 20, new Padding(5, 0, 10, 0));
        assertEquals(20, item.getSize());
        // A null profile is replaced by the shared default padding instance, compared by identity.
        assertSame(LayoutContainer.defaultPadding(), new Item(1, 0, null).getLayoutProfile());

        // A request below the floor is absorbed: the size stays 20 and no notice is sent, since
        // nothing changed.
        item.setSize(5);
        assertEquals(20, item.getSize());
        assertEquals(0, item.notices);
        item.setSize(30);
        assertEquals(30, item.getSize());
        assertEquals(1, item.notices);

        // Neither 25, still below the current 30, nor -1 changes the size, so no notice follows.
        item.setBaseSize(25);
        item.setBaseSize(-1);
        assertEquals(30, item.getSize());
        assertEquals(1, item.notices);
        // A base of 40 exceeds the size of 30, so the size rises to 40 with one more notice.
        item.setBaseSize(40);
        assertEquals(40, item.getSize());
        assertEquals(2, item.notices);

        // The new profile measures 30 + 20 = 50 and raises the size, yet the count stays 2: a
        // profile change sends no notice, unlike the base-size change.
        item.setLayoutProfile(new Padding(30, 0, 20, 0));
        assertEquals(50, item.getSize());
        assertEquals(2, item.notices);
        // 45 is below the new floor of 50 and is ignored.
        item.setSize(45);
        assertEquals(50, item.getSize());
        item.setLayoutProfile(null);
        assertSame(LayoutContainer.defaultPadding(), item.getLayoutProfile());
    }

    @Test
    void aCopySharesTheLockAndStartsEmpty() {
        Item item = new Item(10, 0, null);
        // The source holds "a", yet the copy's items start empty, so items are not carried over
        // while the size of 10 and the lock object are.
        item.mutableItems.add("a");
        Item copy = new Item(item);
        assertSame(item.lock, copy.lock);
        assertTrue(copy.items.isEmpty());
        assertEquals(10, copy.getSize());
        assertThrows(UnsupportedOperationException.class, () -> copy.items.add("b"));
    }

    @Test
    void iteratorYieldsPrimaryThenSecondaryFromTheHighestIndexDown() {
        // The primary list comes first, each list from its last index down: p1, p0, then s1, s0.
        ItemIterator it = new ItemIterator(new AppFlags(List.of("p0", "p1"), List.of("s0", "s1")));
        List<Object> seen = new ArrayList<>();
        while (it.hasNext()) seen.add(it.next());
        assertEquals(List.of("p1", "p0", "s1", "s0"), seen);
        assertThrows(NoSuchElementException.class, it::next);
        assertThrows(UnsupportedOperationException.class, it::remove);
        // Two empty lists give no elements at all.
        assertFalse(new ItemIterator(new AppFlags(List.of(), List.of())).hasNext());
    }

    @Test
    void proxyPainterForwardsToItsTargetOrPaintsNothing() {
        ProxyPainter proxy = new ProxyPainter();
        Graphics2D g = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).createGraphics();
        // With no target, paint draws nothing and getBounds is an empty Rectangle.
        proxy.paint(g);
        assertEquals(new Rectangle(), proxy.getBounds());

        List<Graphics2D> painted = new ArrayList<>();
        proxy.setTarget(new Paintable() {
            public void paint(Graphics2D graphics) {
                painted.add(graphics);
            }

            public Rectangle getBounds() {
                return new Rectangle(1, 2, 3, 4);
            }
        });
        // Once a target is set, paint passes on the same Graphics2D object and getBounds returns
        // the target's rectangle.
        proxy.paint(g);
        assertEquals(List.of(g), painted);
        assertEquals(new Rectangle(1, 2, 3, 4), proxy.getBounds());
    }
}
