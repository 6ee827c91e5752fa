/*
 * Deserializers go into G's serializers list, so O() returns them; the factory stays null until
 * R(N) is called, which V.e_1 does last.
 */
package R.L.R.Y;

/**
 * The context of a read.
 */
public class e extends R.L.R.G {
  private N factory;

  public void R(D handler) {
    handlers.add(handler);
  }

  public void R(T deserializer) {
    serializers.add(deserializer);
  }

  public void R(N factory) {
    this.factory = factory;
  }

  /**
   * The factory of the elements that are read.
   */
  public N Y() {
    return factory;
  }

  public R.L.R.Rl R_6() {
    return listeners;
  }
}
