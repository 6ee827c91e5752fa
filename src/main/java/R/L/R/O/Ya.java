package R.L.R.O;

/**
 * A serializer that RU registers at construction.
 */
public class Ya implements R.L.R.R.g {
}
