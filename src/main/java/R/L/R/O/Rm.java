package R.L.R.O;

/**
 * Registered under R.L.R.R.l for writes.
 */
public class Rm implements R.L.R.R.l {
}
