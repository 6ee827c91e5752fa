package R.R;

/**
 * A serializer and deserializer of graph parts.
 */
public class uq implements R.L.R.R.g, R.L.R.Y.T {
}
