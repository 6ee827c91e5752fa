package R.L.R.O;

/**
 * A serializer that RU registers at construction.
 */
public class Y2 implements R.L.R.R.g {
}
