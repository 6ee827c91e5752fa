package R.L.R.O;

/**
 * An edge realizer serializer that RU adds at construction.
 */
public class R1 implements RN {
}
