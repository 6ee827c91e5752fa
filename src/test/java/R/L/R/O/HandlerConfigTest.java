/*
 * Pins down, by exact class and order, what the contexts returned by RU's O_1 and e_1 hold for
 * three inputs. It also checks how an RV wrapper passes string attributes to its R_6 hook while
 * the wrapped writer produces namespaced XML, and how RU keeps its two handler lists. Lists are
 * compared through their element classes, so a change in count or order fails even when the same
 * classes stay registered. JUnit builds a new instance for each test method, so every test starts
 * with a fresh handler.
 */
package R.L.R.O;

import static org.junit.jupiter.api.Assertions.*;

import R.R.YQ;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class HandlerConfigTest {
  private final RU handler = new RU();

  /**
   * Maps each element to its runtime class so lists can be compared by class and position; a null
   * element would throw at getClass.
   */
  private static List<Class<?>> types(List items) {
    List<Class<?>> result = new ArrayList<>();
    for (Object item : items) result.add(item.getClass());
    return result;
  }

  @Test
  void contextsHoldWhatRURegistersForEachKindOfGraph() {
    YQ hierarchic = new YQ();
    // Built only for its effect on hierarchic and then discarded; the later checks on flat, a YQ
    // without this step, show the difference: no R.L.R.R.S entry and a Yx instead of q.
    new R.R.Y.Z(hierarchic);
    R.L.R.R.K write = handler.O_1(hierarchic);
    assertInstanceOf(M.class, write.Y(R.L.R.R.S.class));
    assertInstanceOf(Yd.class, write.Y(Ri.class));
    assertInstanceOf(RE.class, write.Y(R.L.R.Rb.class));
    assertInstanceOf(Rm.class, write.Y(R.L.R.R.l.class));
    // String keys are looked up alongside class keys, and the value must be exactly Boolean.TRUE.
    assertEquals(Boolean.TRUE, write.Y("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS"));
    assertEquals(List.of(YL.class, Ry.class, Rp.class, V.class), types(write.e()));
    List<Class<?>> serializers = types(write.O());
    // 26 entries in all, but only the first two and the last eleven, indices 15 to 25, are checked
    // by class, so the middle thirteen may change without failing here.
    assertEquals(26, serializers.size());
    assertEquals(List.of(R.R.eX.class, Ya.class), serializers.subList(0, 2));
    assertEquals(List.of(RB.class, e.class, O.class, U.class, K.class, X.class, E.class, F.class, u.class, L.class, j.class), serializers.subList(15, 26));
    assertEquals(List.of(f.class), types(write.R_7().R()));

    R.L.R.Y.e read = handler.e_1(hierarchic);
    assertInstanceOf(q.class, read.Y());
    assertEquals(List.of(RI.class, H.class, RK.class, Rv.class, Rh.class), types(read.e()));
    // On the read side only the count of O is pinned, not the classes.
    assertEquals(26, read.O().size());
    assertInstanceOf(m.class, read.Y(Rg.class));
    assertInstanceOf(W.class, read.Y(o.class));
    assertEquals(Boolean.TRUE, read.Y("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS"));
    assertEquals(List.of(RA.class), types(read.R_6().R()));

    YQ flat = new YQ();
    assertNull(handler.O_1(flat).Y(R.L.R.R.S.class));
    assertInstanceOf(Yx.class, handler.e_1(flat).Y());

    // For an R.u.j only the last entry of each hierarchic list remains: V of the four on the write
    // side, Rh of the five on the read side.
    R.u.j plain = new R.u.j();
    assertEquals(List.of(V.class), types(handler.O_1(plain).e()));
    R.L.R.Y.e plainRead = handler.e_1(plain);
    assertEquals(List.of(Rh.class), types(plainRead.e()));
    assertInstanceOf(R.L.R.Y.P.class, plainRead.Y());
  }

  @Test
  void aWrapperReportsStringAttributesAndTheWrappedWriterWritesThem() throws Exception {
    StringWriter out = new StringWriter();
    List<String> reported = new ArrayList<>();
    RV wrapper = new RV(new R.L.R.R.Rw(out)) {
      // Overridden to record each reported attribute as "namespace name=value", so the test sees
      // exactly which calls reach this hook.
      void R_6(String namespace, String name, String value) {
        reported.add(namespace + " " + name + "=" + value);
      }
    };
    wrapper.R();
    // The chained calls rely on e and R returning the wrapper itself, which is checked by
    // identity.
    assertSame(wrapper, wrapper.e("graph", "urn:g").R("edgedefault", "directed"));
    wrapper.R("urn:x", "kind", "k1").R("count", 3L).e("key", "urn:g").R_5().R("data-key", "d0", "data", "text");
    assertSame(wrapper, wrapper.R_5());
    wrapper.Y_4();
    // Only string-valued attributes are reported: the long count and the four-argument call are
    // not. The plain attribute has no namespace, and string concatenation prints that as null.
    assertEquals(List.of("null edgedefault=directed", "urn:x kind=k1"), reported);
    javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    org.w3c.dom.Element graph = factory.newDocumentBuilder()
        .parse(new org.xml.sax.InputSource(new java.io.StringReader(out.toString()))).getDocumentElement();
    // The third argument is only the failure message, so a failure shows the whole written XML.
    assertEquals("urn:g graph", graph.getNamespaceURI() + " " + graph.getLocalName(), out.toString());
    // The attributes must land on the graph element: the namespaced one through getAttributeNS,
    // the others through getAttribute, with 3L written as 3.
    assertEquals("k1 3 directed", graph.getAttributeNS("urn:x", "kind") + " " + graph.getAttribute("count") + " " + graph.getAttribute("edgedefault"));
    assertEquals("urn:g key", graph.getFirstChild().getNamespaceURI() + " " + graph.getFirstChild().getLocalName(), out.toString());
    // The last child is in urn:g, the namespace of the enclosing graph, and holds the text given
    // to the four-argument R call.
    assertEquals("urn:g text", graph.getLastChild().getNamespaceURI() + " " + graph.getLastChild().getTextContent());
  }

  @Test
  void realizerSerializersComeNewestFirstRefuseNullAndIgnoreAbsentRemovals() {
    // Each Y call puts the newest Yj at the front, so newer comes before older.
    Yj older = new R5();
    Yj newer = new Rt();
    handler.Y(older);
    handler.Y(newer);
    assertSame(newer, RU.R(handler).get(0));
    assertSame(older, RU.R(handler).get(1));
    int size = RU.R(handler).size();
    // Removing an object that was never added leaves the size unchanged and throws nothing.
    handler.R(new Yb());
    assertEquals(size, RU.R(handler).size());
    handler.R(newer);
    assertSame(older, RU.R(handler).get(0));

    // The method names swap roles by parameter type: Y adds a Yj but removes an RN, while R
    // removes a Yj but adds an RN.
    RN edge = new RQ();
    handler.R(edge);
    assertSame(edge, RU.Y(handler).get(0));
    handler.Y(edge);
    assertFalse(RU.Y(handler).contains(edge));
    // The casts pick the overload, and null is refused with IllegalArgumentException for both
    // lists.
    assertThrows(IllegalArgumentException.class, () -> handler.Y((Yj) null));
    assertThrows(IllegalArgumentException.class, () -> handler.R((RN) null));
  }
}
