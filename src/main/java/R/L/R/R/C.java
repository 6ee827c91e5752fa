package R.L.R.R;

/**
 * The settings an XML writer was made with.
 */
public class C {
}
