package R.L.R.O;

/**
 * A serializer and deserializer that RU adds to every write and read.
 */
public class RB implements R.L.R.R.g, R.L.R.Y.T {
}
