/*
 * Wraps another writer and forwards each call to it, returning itself from chaining methods. Only
 * the two string-attribute methods also report the written attribute to subclasses through R_6,
 * after the delegate has written it.
 */
package R.L.R.O;

import org.w3c.dom.DocumentFragment;

// Forwards every call to the wrapped writer and reports written attributes through R_6.
abstract class RV implements R.L.R.R.n {

  final R.L.R.R.n delegate;

  RV(R.L.R.R.n delegate) {
    this.delegate = delegate;
  }

  public R.L.R.R.C R_4() {
    return delegate.R_4();
  }

  public void Y_4() throws R.L.R.R.D {
    delegate.Y_4();
  }

  public R.L.R.R.n R_5() {
    // The delegate's return value is dropped and this is returned, so later chained calls still
    // pass through the wrapper.
    delegate.R_5();
    return this;
  }

  public void R() {
    delegate.R();
  }

  /**
   * Namespace is null when the attribute came from the two-argument overload.
   */
  abstract void R_6(String namespace, String name, String value);

  public R.L.R.R.n R(String name, String value) {
    // R_6 runs only after the delegate returns, so a write that throws is never reported.
    delegate.R(name, value);
    this.R_6(null, name, value);
    return this;
  }

  public R.L.R.R.n R(String namespace, String name, String value) {
    delegate.R(namespace, name, value);
    this.R_6(namespace, name, value);
    return this;
  }

  public R.L.R.R.n R(DocumentFragment xsdFragment) {
    delegate.R(xsdFragment);
    return this;
  }

  public R.L.R.R.n Y() {
    delegate.Y();
    return this;
  }

  public R.L.R.R.n R(String text) {
    delegate.R(text);
    return this;
  }

  public R.L.R.R.n e(String text) {
    delegate.e(text);
    return this;
  }

  public R.L.R.R.n e(String qname, String ns) {
    delegate.e(qname, ns);
    return this;
  }

  public R.L.R.R.n Y(String schemaLocation) {
    delegate.Y(schemaLocation);
    return this;
  }

  public R.L.R.R.n R(String kind, String value, String tag, String textContent) {
    delegate.R(kind, value, tag, textContent);
    return this;
  }

  public R.L.R.R.n Y(String name, String kind) {
    delegate.Y(name, kind);
    return this;
  }

  public R.L.R.R.n R(R.L.R.R.b id) {
    delegate.R(id);
    return this;
  }

  /**
   * Numeric and boolean attributes go straight to the delegate and are not reported through R_6.
   */
  public R.L.R.R.n R(String name, double value) {
    delegate.R(name, value);
    return this;
  }

  public R.L.R.R.n R(String name, long value) {
    delegate.R(name, value);
    return this;
  }

  public R.L.R.R.n R(String name, boolean value) {
    delegate.R(name, value);
    return this;
  }
}
