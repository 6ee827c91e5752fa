/*
 * Holds one process-wide boolean switch; the private constructor keeps the class from being
 * instantiated.
 */
package R.R;

/**
 * Global switches of the view; nothing sets them, so they stay at their defaults.
 */
final class Flags {
    static boolean alternate;

    private Flags() {
    }
}
