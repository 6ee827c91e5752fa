package R.L.R.R;

/**
 * The lookup key of the id provider of a write.
 */
public interface l {
}
