/*
 * Declares the single call through which a node view obtains its Size.
 */
package norrenix.view;

import norrenix.geom.Size;

/**
 * Gives a node's size.
 */
public interface SizeProvider {
    Size getSize();
}
