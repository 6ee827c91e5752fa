/*
 * Holds one process-wide boolean switch; the private constructor keeps the class from being
 * instantiated.
 */
package R.R;

/**
 * Global switches of the router; nothing sets them, so they stay at their defaults.
 */
final class RouterFlags {
    static boolean strict;

    private RouterFlags() {
    }
}
