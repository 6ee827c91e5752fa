package R.L.R.O;

/**
 * A serializer that RU registers at construction.
 */
public class Rq implements R.L.R.R.g {
}
