package R.u;

/**
 * A graph.
 */
public class j {
}
