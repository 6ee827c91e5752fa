package R.L.R.O;

/**
 * A serializer that RU registers at construction.
 */
public class Yv implements R.L.R.R.g {
}
