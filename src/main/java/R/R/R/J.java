package R.R.R;

/**
 * A deserializer of layout data.
 */
public class J implements R.L.R.Y.T {
}
