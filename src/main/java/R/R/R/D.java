package R.R.R;

/**
 * A serializer of layout data.
 */
public class D implements R.L.R.R.g {
}
