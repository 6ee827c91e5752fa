package R.R;

/**
 * A serializer and deserializer of graph parts.
 */
public class eX implements R.L.R.R.g, R.L.R.Y.T {
}
