package R.R;

/**
 * A graph that is shown in a view.
 */
public class YQ extends R.u.j {
}
