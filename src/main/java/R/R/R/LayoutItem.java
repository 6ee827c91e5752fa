/*
 * Abstract base for items whose size is never smaller than their base size or than the measure of
 * their padding profile. Subclasses supply measure, which sizes a profile, and createState.
 * Raising the size through setBaseSize or setSize hands a fresh createState result to
 * LayoutContainer.sizeChanged. The child list is kept in mutableItems and is exposed only as a
 * read-only view.
 */
package R.R.R;

import norrenix.geom.Padding;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class LayoutItem
{
    final Object lock;
    final List mutableItems;

    final List items;

    private double baseSize;
    private double size;

    private boolean visible;
    private Padding layoutProfile;

    LayoutItem(double size, double baseSize, Padding layoutProfile) {
        this.lock = new Object();
        this.mutableItems = new ArrayList();
        // items is an unmodifiable view backed by mutableItems, so changes made through
        // mutableItems show through it.
        this.items = Collections.unmodifiableList(mutableItems);
        // A null profile is replaced by LayoutContainer's default padding before anything is
        // measured.
        if(layoutProfile == null)
            layoutProfile = LayoutContainer.defaultPadding();
        this.layoutProfile = layoutProfile;
        this.baseSize = baseSize;
        // Size becomes the largest of the requested size, the base size and the profile's measure.
        // measure is called from inside this constructor, so a subclass override runs before that
        // subclass's own fields are initialised.
        this.size = Math.max(Math.max(size, baseSize),
                measure(layoutProfile));
    }

    abstract double measure(Padding profile);
    abstract LayoutContainer createState();

    /**
     * Copy constructor: it shares the source's lock object but starts with an empty child list
     * presized to the source's child count. Size, base size, visibility and profile are carried
     * over as they are.
     */
    LayoutItem(LayoutItem other) {
        this.lock = other.lock;
        this.mutableItems =
                new ArrayList(other.mutableItems.size());
        items = Collections.unmodifiableList(mutableItems);
        this.baseSize = other.baseSize;
        this.size = other.size;
        this.visible = other.visible;
        this.layoutProfile = other.layoutProfile;
    }

    void setBaseSize(double baseSize) {
        // Values of zero or below are ignored. A larger base size raises size and reports the
        // change, while a smaller one leaves size untouched.
        if(baseSize > 0) {
            this.baseSize = baseSize;
            if(size < baseSize) {
                this.size = baseSize;
                LayoutContainer.sizeChanged(
                        createState());
            }
        }
    }

    double getBaseSize() {
        return baseSize;
    }

    void setSize(double size) {
        // The request is clamped up to the profile's measure and the base size. For example, a
        // request of 5 with measure 8 and base 6 gives 8. Only an actual change of size is
        // reported.
        size = Math.max(size,
                Math.max(measure(layoutProfile), baseSize));
        if(this.size != size) {
            this.size = size;
            LayoutContainer.sizeChanged(
                    createState());
        }
    }

    double getSize() {
        return size;
    }

    public void setLayoutProfile(Padding layoutProfile) {
        if(layoutProfile == null) {
            this.layoutProfile = LayoutContainer.defaultPadding();
            if (LayoutContainer.guardFlag != 0)
                this.layoutProfile = layoutProfile;
        } else {
            this.layoutProfile = layoutProfile;
        }

        // A profile whose measure exceeds the current size raises the size to that measure, but
        // unlike setSize this does not call sizeChanged.
        if(this.size < measure(this.layoutProfile)) {
            this.size = measure(this.layoutProfile);
        }
    }

    public Padding getLayoutProfile() {
        return layoutProfile;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public abstract Rectangle2D getBounds();
}
