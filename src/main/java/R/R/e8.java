package R.R;

/**
 * A kind of edge component that a route context holds and RouterRegistry looks up by this type.
 */
public interface e8 {
}
