/*
 * A token whose constructor is package-private, so only code in this package can make one to pass
 * to RouterRegistry.
 */
package R.R;

/**
 * Opens RouterRegistry's package constructor; only this package can make one.
 */
final class RouterRegistryAccess {
    RouterRegistryAccess() {
    }
}
