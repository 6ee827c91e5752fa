/*
 * Calls follow the order XML needs: R starts the document and e opens an element. Attributes and
 * namespace declarations must come before the element's text or children. R_5 closes the element
 * and Y_4 ends everything.
 */
package R.L.R.R;

import org.w3c.dom.DocumentFragment;

/**
 * Writes an XML document. The methods that return a writer return the one to go on with.
 */
public interface n {
  /** The settings this writer was made with. */
  C R_4();

  /** Starts the document. */
  void R();

  /** Ends the document and flushes it. */
  void Y_4() throws D;

  /** Starts an element with a qualified name in a namespace. */
  n e(String qname, String ns);

  /** Declares a namespace prefix on the current element. */
  n Y(String prefix, String uri);

  /** Ends the current element. */
  n R_5();

  /** Flushes what is written so far. */
  n Y();

  /** Writes an attribute. */
  n R(String name, String value);

  /** Writes an attribute in a namespace. */
  n R(String namespace, String name, String value);

  /**
   * Writes the value's String.valueOf text as a plain attribute, so 2.5 becomes "2.5".
   */
  n R(String name, double value);

  /**
   * The same for a long: 42 gives "42".
   */
  n R(String name, long value);

  /**
   * The same for a boolean, giving "true" or "false".
   */
  n R(String name, boolean value);

  /** Writes the id attribute. */
  n R(b id);

  /** Writes the xsi:schemaLocation attribute. */
  n Y(String schemaLocation);

  /** Writes text. */
  n R(String text);

  /** Writes a CDATA section. */
  n e(String text);

  /** Writes an element named tag with one attribute and text content. */
  n R(String kind, String value, String tag, String textContent);

  /** Writes a DOM fragment. */
  n R(DocumentFragment xsdFragment);
}
