package R.L.R.O;

/**
 * A node realizer serializer that RU adds at construction.
 */
public class Yb implements Yj {
}
