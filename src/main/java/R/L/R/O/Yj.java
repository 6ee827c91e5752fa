package R.L.R.O;

/**
 * A serializer of node realizers.
 */
public interface Yj {
}
