package R.L.R.R;

/**
 * A serializer that a write context holds.
 */
public interface g {
}
