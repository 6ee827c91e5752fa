package R.L.R.O;

/**
 * A serializer and deserializer that RU adds to every write and read.
 */
public class E implements R.L.R.R.g, R.L.R.Y.T {
}
