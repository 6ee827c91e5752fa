package R.L.R.O;

/**
 * A serializer of edge realizers.
 */
public interface RN {
}
