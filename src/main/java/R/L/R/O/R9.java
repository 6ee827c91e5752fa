package R.L.R.O;

/**
 * An edge realizer serializer that RU adds at construction.
 */
public class R9 implements RN {
}
