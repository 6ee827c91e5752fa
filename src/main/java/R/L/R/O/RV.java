package R.L.R.O;

import org.w3c.dom.DocumentFragment;

// Forwards every call to the wrapped writer and reports written attributes through R_6.
abstract class RV implements R.L.R.R.n {

  /**
   * Not checked for null. A null delegate fails on the first forwarded call.
   */
  final R.L.R.R.n R;

  RV(R.L.R.R.n delegate) {
    this.R = delegate;
  }

  public R.L.R.R.C R_4() {
    return R.R_4();
  }

  public void Y_4() throws R.L.R.R.D {
    R.Y_4();
  }

  public R.L.R.R.n R_5() {
    // Returns this wrapper rather than the delegate's result, so chained calls keep passing
    // through R_6.
    R.R_5();
    return this;
  }

  public void R() {
    R.R();
  }

  /**
   * Called after the delegate has written. The namespace is null for the two-argument form.
   */
  abstract void R_6(String namespace, String name, String value);

  public R.L.R.R.n R(String name, String value) {
    R.R(name, value);
    this.R_6(null, name, value);
    return this;
  }

  public R.L.R.R.n R(String namespace, String name, String value) {
    R.R(namespace, name, value);
    this.R_6(namespace, name, value);
    return this;
  }

  public R.L.R.R.n R(DocumentFragment xsdFragment) {
    R.R(xsdFragment);
    return this;
  }

  public R.L.R.R.n Y() {
    R.Y();
    return this;
  }

  public R.L.R.R.n R(String text) {
    R.R(text);
    return this;
  }

  public R.L.R.R.n e(String text) {
    R.e(text);
    return this;
  }

  public R.L.R.R.n e(String qname, String ns) {
    R.e(qname, ns);
    return this;
  }

  public R.L.R.R.n Y(String schemaLocation) {
    R.Y(schemaLocation);
    return this;
  }

  public R.L.R.R.n R(String kind, String value, String tag, String textContent) {
    R.R(kind, value, tag, textContent);
    return this;
  }

  public R.L.R.R.n Y(String name, String kind) {
    R.Y(name, kind);
    return this;
  }

  public R.L.R.R.n R(R.L.R.R.b id) {
    R.R(id);
    return this;
  }

  /**
   * The double, long and boolean overloads forward without calling R_6.
   */
  public R.L.R.R.n R(String name, double value) {
    R.R(name, value);
    return this;
  }

  public R.L.R.R.n R(String name, long value) {
    R.R(name, value);
    return this;
  }

  public R.L.R.R.n R(String name, boolean value) {
    R.R(name, value);
    return this;
  }
}
