/*
 * Sets up a reader/writer on top of R.L.R.V by adding handlers, serializers and context entries to
 * each stage's context, some of them only when the graph is a YQ. The constructor fills the
 * registry first through Y_7, then the fixed serializer and deserializer sets. It also keeps two
 * private lists, nodeRealizerSerializers and edgeRealizerSerializers, ordered newest first.
 * Same-package code reads them through the static R(RU) and Y(RU) accessors.
 */
package R.L.R.O;

import R.R.YQ;
import R.R.eX;
import R.R.uq;
import R.R.yr;

import java.util.LinkedList;
import java.util.List;

public class RU extends R.L.R.V  {

  /**
   * Ordered newest first because Y(Yj) inserts at index 0; read by same-package code through
   * R(RU).
   */
  private List nodeRealizerSerializers = new LinkedList();
  /**
   * Ordered newest first because R(RN) inserts at index 0; read by same-package code through
   * Y(RU).
   */
  private List edgeRealizerSerializers = new LinkedList();

  protected void y(R.u.j graph, R.L.R.R.K context) {
    super.y(graph, context);
    // The result is stored only when non-null, so for a non-YQ graph, or one without a Z value,
    // the key stays unset.
    R.L.R.R.S serializer = this.R_9(graph, context);
    if (serializer != null) {
      context.R(RU.R("R.L.R.R.S"), serializer);
    }

    // Keys are class objects resolved by name; a class that cannot be found fails here as
    // NoClassDefFoundError.
    context.R(RU.R("R.L.R.O.Ri"), new Yd(null));
    context.R(RU.R("R.L.R.Rb"), new RE(null));
  }

  /**
   * Returns an M only when the graph is a YQ and R.R.Y.Z.R finds a value for it; otherwise null.
   */
  protected R.L.R.R.S R_9(R.u.j graph, R.L.R.R.K context) {
    if (graph instanceof YQ) {
      R.R.Y.Z ctx = R.R.Y.Z.R(graph);
      if (ctx != null) {
        return new M(ctx, graph);
      }
    }
    return null;
  }

  /**
   * Field initializers have already created both lists before this body runs, so Y_7 can add to
   * them. Y_7 is overridable, while the serializer and deserializer sets are fixed.
   */
  public RU() {
    this.Y_7();
    this.registerDefaultSerializers();
    this.registerDefaultDeserializers();
  }

  protected void e(R.u.j graph, R.L.R.Y.e context) {
    super.e(graph, context);
    // The four handlers are added only for YQ graphs, in this order; Y_5's handler is added for
    // every graph, after them.
    if (graph instanceof YQ) {
      context.R(this.e());
      context.R(this.y());
      context.R(this.O());
      context.R(this.R_10());
    }
    context.R(this.Y_5());
  }

  protected R.L.R.Y.D R_10() {
    return new Rv(this);
  }

  protected R.L.R.Y.D e() {
    return new RI(this);
  }

  protected R.L.R.Y.D y() {
    return new H(this);
  }

  protected R.L.R.Y.D O() {
    return new RK(this);
  }

  protected R.L.R.Y.D Y_5() {
    return new Rh(this);
  }

  protected void R(R.u.j graph, R.L.R.R.K context) {
    super.R(graph, context);
    if (graph instanceof YQ) {
      context.R(this.R_11());
      context.R(this.e_3());
      context.R(this.O_3());
    }
    context.R(this.Y_6());
  }

  protected R.L.R.R.f Y_6() {
    return new V(this);
  }

  protected R.L.R.R.f O_3() {
    return new Rp(this);
  }

  protected R.L.R.R.f e_3() {
    return new Ry(this);
  }

  protected R.L.R.R.f R_11() {
    return new YL(this);
  }

  /**
   * Adds fresh instances of the same eleven types that j adds to the other context type, so each
   * call gets its own objects.
   */
  protected void e(R.u.j graph, R.L.R.R.K context) {
    super.e(graph, context);
    context.R(new RB());
    context.R(new e());
    context.R(new O());
    context.R(new U());
    context.R(new K());
    context.R(new X());
    context.R(new E());
    context.R(new F());
    context.R(new u());
    context.R(new L());
    context.R(new j());
  }

  protected void j(R.u.j graph, R.L.R.Y.e context) {
    super.j(graph, context);
    context.R(new RB());
    context.R(new e());
    context.R(new O());
    context.R(new U());
    context.R(new K());
    context.R(new X());
    context.R(new E());
    context.R(new F());
    context.R(new u());
    context.R(new L());
    context.R(new j());
  }

  private void registerDefaultDeserializers() {
    // The cast picks the T overload. eX, uq and yr are also passed as g in
    // registerDefaultSerializers, so a bare call could match more than one overload.
    super.R((R.L.R.Y.T) new eX());
    super.R(new R0());
    super.R(new S());
    super.R(new t());
    super.R(new v());
    super.R(new Ro());
    super.R(new Y4());
    super.R(new RM());
    super.R(new R.R.R.J());
    super.R((R.L.R.Y.T) new uq());
    super.R((R.L.R.Y.T) new yr());
    super.R(new k(this));
    super.R(new D(this));
    super.R(new s(this));
    super.R(new R4(this));
  }

  private void registerDefaultSerializers() {
    super.Y((R.L.R.R.g) new eX());
    super.Y(new Ya());
    super.Y(new Y2());
    super.Y(new Rq());
    super.Y(new p());
    super.Y(new N());
    super.Y(new Yv());
    super.Y(new RS());
    super.Y(new R.R.R.D());
    super.Y((R.L.R.R.g) new uq());
    super.Y((R.L.R.R.g) new yr());
    super.Y(new RT(this));
    super.Y(new J(this));
    super.Y(new B(this));
    super.Y(new R_(this));
  }

  protected void R(R.u.j graph, R.L.R.Y.e context) {
    super.R(graph, context);
    // The RE entry under R.L.R.Rb is also added in y, so both context types carry it.
    context.R(RU.R("R.L.R.O.o"), new W(null));
    context.R(RU.R("R.L.R.O.RH"), new a(this));
    context.R(RU.R("R.L.R.O.T"), new A(this));
    context.R(RU.R("R.L.R.O.Y"), new R6(this));
    context.R(RU.R("R.L.R.O.Q"), new RD(this));
    context.R(RU.R("R.L.R.O.Rg"), new m(this));
    context.R(RU.R("R.L.R.Rb"), new RE(null));
  }

  protected void U(R.u.j graph, R.L.R.R.K context) {
    super.U(graph, context);
    context.R_7().Y(new f(this));
    context.R(RU.R("R.L.R.R.l"), new Rm());
  }

  protected void Y(R.u.j graph, R.L.R.Y.e context) {
    super.Y(graph, context);
    context.R_6().Y(new RA(this));
  }

  /**
   * Example: a YQ graph with a Z value yields q, a YQ graph without one yields Yx, and any other
   * graph gets the superclass's choice.
   */
  protected R.L.R.Y.N R(R.L.R.Y.e context, R.u.j graph) {
    if (graph instanceof YQ) {
      if (R.R.Y.Z.R(graph) != null) {
        return new q();
      } else {
        return new Yx();
      }
    }
    return super.R(context, graph);
  }

  protected void Y_7() {
    this.Y(new R5());
    this.Y(new Rt());
    this.Y(new Yb());
    this.Y(new RO());
    this.Y(new Rc());
    this.Y(new Yp());
    this.Y(new RW());
    this.Y(new Yy());
    this.R(new RQ());
    this.R(new R9());
    this.R(new Ru());
    this.R(new R8());
    this.R(new R1());
    this.R(new RJ());
  }

  protected void Y(R.u.j graph, R.L.R.R.K context) {
    super.Y(graph, context);
    // Set for every graph, under a string key rather than a class key.
    context.R("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
  }

  protected void O(R.u.j graph, R.L.R.Y.e context) {
    super.O(graph, context);
    // All three flags are set to Boolean.TRUE for every graph, again under string keys.
    context.R("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
    context.R("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS", Boolean.TRUE);
    context.R("y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS", Boolean.TRUE);
  }

  // Newly added entries take precedence over earlier ones.
  public void Y(Yj serializer) {
    // Null is rejected before insertion.
    if (serializer == null) {
      throw new IllegalArgumentException("serializer may not be null");
    }
    // Example: adding A then B leaves the list as [B, A], so B is found first.
    this.nodeRealizerSerializers.add(0, serializer);
  }

  public void R(RN serializer) {
    if (serializer == null) {
      throw new IllegalArgumentException("serializer may not be null");
    }
    this.edgeRealizerSerializers.add(0, serializer);
  }

  public void R(Yj serializer) {
    // Removes only the first equal entry, so a serializer added twice stays once; an absent or
    // null argument leaves the list unchanged.
    this.nodeRealizerSerializers.remove(serializer);
  }

  public void Y(RN serializer) {
    this.edgeRealizerSerializers.remove(serializer);
  }

  // Resolves a class from its fully qualified name.
  static Class R(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an unchecked error, so callers need no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static List R(RU registry) {
    // Returns the live list, not a copy, so changes made through it change the registry.
    return registry.nodeRealizerSerializers;
  }

  static List Y(RU registry) {
    return registry.edgeRealizerSerializers;
  }
}
