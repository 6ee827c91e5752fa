/*
 * Tests the RouterRegistry from ClassLookup.registry(). It registers a name with a map of handlers
 * keyed by class, looks handlers up by name and class, binds a ClassLookup to a named context and
 * unregisters the name. Every test uses only the name "a". The AfterEach hook removes it even when
 * a test has already done so, so a repeated unregister must pass without error.
 */
package R.R;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RouterRegistryTest {
    private final RouterRegistry registry = ClassLookup.registry();

    @AfterEach
    void clear() {
        registry.unregister("a");
    }

    @Test
    void registersBindsLooksUpAndUnregisters() throws Exception {
        // Each defaultHandlers call yields a map the test can change; thirteen kinds here are
        // overwritten with stand-alone proxies.
        Map handlers = registry.defaultHandlers();
        List<String> kinds = List.of("Li", "J", "yf", "Ou", "yU", "Km", "C", "Oa", "Y7", "j1", "j2", "e8", "L1");
        Map<Class, Object> given = new HashMap<>();
        for (String kind : kinds) {
            // Each kind must be an interface in R.R, since Proxy accepts only interfaces.
            Class type = Class.forName("R.R." + kind);
            // Every method of the proxy returns null, so only identity shows which object the
            // registry hands back.
            Object part = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, (p, m, a) -> null);
            handlers.put(type, part);
            given.put(type, part);
        }
        ClassLookup[] attached = new ClassLookup[1];
        // Records the component it receives, so the bind step can be seen to reach it.
        yI store = component -> attached[0] = component;
        handlers.put(yI.class, store);
        given.put(yI.class, store);
        // Lk and U3 keep whatever defaultHandlers supplied, so their expected values are read back
        // from the map.
        given.put(Lk.class, handlers.get(Lk.class));
        given.put(U3.class, handlers.get(U3.class));
        registry.register("a", handlers);

        for (Map.Entry<Class, Object> e : given.entrySet()) {
            assertSame(e.getValue(), registry.getComponent("a", e.getKey()), e.getKey().getName());
        }
        assertInstanceOf(DefaultBendHandler.class, registry.getComponent("a", Lk.class));
        // An unknown class or an unknown context name yields null, not an exception.
        assertNull(registry.getComponent("a", String.class));
        assertNull(registry.getComponent("b", U3.class));

        ClassLookup component = new ClassLookup();
        // A new component reports the default context until it is bound.
        assertSame(registry.getDefaultContext(), ClassLookup.getContext(component));
        registry.bind(component, "a");
        assertSame(component, attached[0]);
        // After bind, the context exposes the registered yI as segmentStore.
        assertSame(store, ClassLookup.getContext(component).segmentStore);
        assertEquals(Set.of("a"), registry.getContextNames());

        registry.unregister("a");
        assertTrue(registry.getContextNames().isEmpty());
        assertNull(registry.getComponent("a", U3.class));
    }

    @Test
    void bothRequiredKindsAreCheckedBeforeAnythingIsStored() {
        // Registering first means the failed registrations below can be seen to leave this one in
        // place.
        registry.register("a", registry.defaultHandlers());
        Object earlier = registry.getComponent("a", U3.class);

        Map noBend = registry.defaultHandlers();
        noBend.remove(Lk.class);
        // A missing Lk or U3 is refused with IllegalArgumentException, and a value of the wrong
        // type for J fails with ClassCastException.
        assertThrows(IllegalArgumentException.class, () -> registry.register("a", noBend));
        Map noPath = registry.defaultHandlers();
        noPath.remove(U3.class);
        assertThrows(IllegalArgumentException.class, () -> registry.register("a", noPath));
        Map wrongType = registry.defaultHandlers();
        wrongType.put(J.class, "not a J");
        assertThrows(ClassCastException.class, () -> registry.register("a", wrongType));

        // The same U3 object still comes back, so none of the failed calls replaced the stored
        // entry.
        assertSame(earlier, registry.getComponent("a", U3.class));
    }

    @Test
    void bindResetsOnceAndRefusesUnknownNamesBeforeChanging() {
        registry.register("a", registry.defaultHandlers());
        int[] resets = new int[1];
        ClassLookup component = new ClassLookup() {
            public void reset() {
                resets[0]++;
            }
        };
        // An unknown name is refused before any change: the context stays the default and reset is
        // never called.
        assertThrows(IllegalArgumentException.class, () -> registry.bind(component, "missing"));
        assertSame(registry.getDefaultContext(), ClassLookup.getContext(component));
        assertEquals(0, resets[0]);

        registry.bind(component, "a");
        // A second bind to the same name calls reset no further time, so the count stays at 1.
        registry.bind(component, "a");
        assertEquals(1, resets[0]);
        assertEquals("a", ClassLookup.getContext(component).name);
    }

    @Test
    void namesViewFollowsTheRegistryAndRefusesChanges() {
        // Taken before the registration and still seeing "a" afterwards, so this is a live view,
        // not a snapshot; the default context is not among the names.
        Set names = registry.getContextNames();
        registry.register("a", registry.defaultHandlers());
        assertTrue(names.contains("a"));
        assertFalse(names.contains("DEFAULT"));
        assertThrows(UnsupportedOperationException.class, () -> names.remove("a"));
        registry.unregister("a");
        assertFalse(names.contains("a"));
    }
}
