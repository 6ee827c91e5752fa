package R.L.R;

/**
 * The lookup key of the resource handling of a read or a write.
 */
public interface Rb {
}
