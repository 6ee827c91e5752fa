/*
 * Writes XML through the JDK's default stream writer, which does not repair namespaces, and
 * declares namespaces itself, skipping prefixes already bound in scope. Every public step runs
 * through write, which turns an XMLStreamException into an unchecked exception and returns this
 * for chaining; only Y_4 reports failure as the checked D. writeNode reuses startElement and
 * writeAttribute to copy a DOM fragment.
 */
package R.L.R.R;

import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XML writer over the JDK's streaming XML writer.
 */
public class Rw implements n {
  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

  private final XMLStreamWriter out;
  private final C settings = new C();
  /**
   * Counter for invented prefixes: the first is ns1, the next ns2, and it is never reset.
   */
  private int generatedPrefixes;

  public Rw(Writer target) {
    try {
      // Namespaces are declared here where they are first used: the JDK's repairing writer drops an
      // element's default namespace when it has a plain attribute beside another attribute.
      out = XMLOutputFactory.newInstance().createXMLStreamWriter(target);
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
  }

  private interface Step {
    void run() throws XMLStreamException;
  }

  /**
   * Step lets lambdas throw XMLStreamException; here that exception becomes unchecked, so the n
   * methods need no throws clause.
   */
  private n write(Step step) {
    try {
      step.run();
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
    return this;
  }

  public C R_4() {
    return settings;
  }

  public void R() {
    write(() -> out.writeStartDocument("UTF-8", "1.0"));
  }

  /**
   * writeEndDocument closes any elements still open before the flush; the target Writer is
   * flushed, not closed.
   */
  public void Y_4() throws D {
    try {
      out.writeEndDocument();
      out.flush();
    } catch (XMLStreamException e) {
      throw new D(e);
    }
  }

  public n e(String qname, String ns) {
    // For "x:a" the prefix is x and the local name is a; for "a" the colon index is -1, so
    // substring(0) keeps "a" with an empty prefix.
    int colon = qname.indexOf(':');
    return write(() -> {
      if (ns == null) out.writeStartElement(qname);
      else startElement(colon < 0 ? "" : qname.substring(0, colon), qname.substring(colon + 1), ns);
    });
  }

  /** Starts an element in a namespace and declares the prefix where it is not bound to it yet. */
  private void startElement(String prefix, String localName, String ns) throws XMLStreamException {
    // Read before the start tag, the binding reflects the enclosing scope; the declaration then
    // lands on the new element, and an empty prefix declares the default namespace.
    boolean bound = ns.equals(out.getNamespaceContext().getNamespaceURI(prefix));
    out.writeStartElement(prefix, localName, ns);
    if (!bound) out.writeNamespace(prefix, ns);
  }

  /** Writes an attribute in a namespace under its bound prefix, else declares the given or a new one. */
  private void writeAttribute(String prefix, String ns, String name, String value) throws XMLStreamException {
    String bound = out.getPrefix(ns);
    // An empty prefix means the default namespace, which never applies to attributes, so such an
    // attribute needs a prefix of its own.
    if (bound == null || bound.isEmpty()) {
      bound = prefix != null ? prefix : "ns" + ++generatedPrefixes;
      out.writeNamespace(bound, ns);
    }
    out.writeAttribute(bound, ns, name, value);
  }

  public n Y(String prefix, String uri) {
    return write(() -> out.writeNamespace(prefix, uri));
  }

  public n R_5() {
    return write(out::writeEndElement);
  }

  public n Y() {
    return write(out::flush);
  }

  public n R(String name, String value) {
    return write(() -> out.writeAttribute(name, value));
  }

  public n R(String namespace, String name, String value) {
    return write(() -> writeAttribute(null, namespace, name, value));
  }

  /**
   * The value is written in Double.toString form: 0.5 gives "0.5" and 1e7 gives "1.0E7".
   */
  public n R(String name, double value) {
    return R(name, String.valueOf(value));
  }

  public n R(String name, long value) {
    return R(name, String.valueOf(value));
  }

  public n R(String name, boolean value) {
    return R(name, String.valueOf(value));
  }

  public n R(b id) {
    return R("id", id.toString());
  }

  /**
   * A prefix already bound to XSI is reused; otherwise xsi is declared on the current element.
   */
  public n Y(String schemaLocation) {
    return write(() -> writeAttribute("xsi", XSI, "schemaLocation", schemaLocation));
  }

  public n R(String text) {
    return write(() -> out.writeCharacters(text));
  }

  public n e(String text) {
    return write(() -> out.writeCData(text));
  }

  /**
   * The call ("type", "int", "data", "5") writes <data type="int">5</data>, with no namespace.
   */
  public n R(String kind, String value, String tag, String textContent) {
    return write(() -> {
      out.writeStartElement(tag);
      out.writeAttribute(kind, value);
      out.writeCharacters(textContent);
      out.writeEndElement();
    });
  }

  public n R(DocumentFragment xsdFragment) {
    return write(() -> {
      for (Node child = xsdFragment.getFirstChild(); child != null; child = child.getNextSibling()) {
        writeNode(child);
      }
    });
  }

  private void writeNode(Node node) throws XMLStreamException {
    // Only elements, text and CDATA are written; comments and processing instructions are skipped.
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      String ns = node.getNamespaceURI();
      String prefix = node.getPrefix();
      // A null prefix or namespace becomes empty so startElement always runs; getLocalName is null
      // for nodes made without namespace support, and the node name stands in for it.
      startElement(prefix == null ? "" : prefix, node.getLocalName() == null ? node.getNodeName() : node.getLocalName(), ns == null ? "" : ns);
      NamedNodeMap attributes = node.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Node a = attributes.item(i);
        if (a.getNamespaceURI() == null) {
          out.writeAttribute(a.getNodeName(), a.getNodeValue());
        } else if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
          writeAttribute(a.getPrefix(), a.getNamespaceURI(), a.getLocalName(), a.getNodeValue());
        } else if (!a.getNodeValue().equals(out.getNamespaceContext().getNamespaceURI(a.getPrefix() == null ? "" : a.getLocalName()))) {
          out.writeNamespace(a.getLocalName(), a.getNodeValue());
        }
      }
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        writeNode(child);
      }
      out.writeEndElement();
    } else if (node.getNodeType() == Node.TEXT_NODE) {
      out.writeCharacters(node.getNodeValue());
    } else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
      out.writeCData(node.getNodeValue());
    }
  }
}
