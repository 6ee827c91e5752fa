/*
 * Appends to G's protected lists; R_7 hands out G's own listener set, not a copy.
 */
package R.L.R.R;

/**
 * The context of a write.
 */
public class K extends R.L.R.G {

  public void R(f handler) {
    handlers.add(handler);
  }

  public void R(g serializer) {
    serializers.add(serializer);
  }

  public R.L.R.Rl R_7() {
    return listeners;
  }
}
