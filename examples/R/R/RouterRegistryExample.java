/*
 * Takes the default handler map of ClassLookup's registry, replaces its Li entry and registers the
 * map under "orthogonal", then binds a new ClassLookup to that name. It prints the component found
 * for four keys and the context names, then unregisters the name and asks for U3 again.
 */
package R.R;

import java.util.Map;

/**
 * Start of the edge configurations: registers a context, binds a component to it and unregisters it.
 */
public class RouterRegistryExample {
    public static void main(String[] args) {
        RouterRegistry registry = ClassLookup.registry();
        Map handlers = registry.defaultHandlers();
        // The toString override makes this entry easy to recognise in the printed lookups.
        handlers.put(Li.class, new Li() {
            public String toString() {
                return "connection handler";
            }
        });
        registry.register("orthogonal", handlers);
        ClassLookup component = new ClassLookup();
        registry.bind(component, "orthogonal");
        for (Class kind : new Class[] {Li.class, U3.class, Lk.class, J.class}) {
            System.out.println(kind.getSimpleName() + ": " + registry.getComponent("orthogonal", kind));
        }
        System.out.println("names: " + registry.getContextNames());
        registry.unregister("orthogonal");
        System.out.println("after unregister: " + registry.getContextNames()
                + ", U3: " + registry.getComponent("orthogonal", U3.class));
    }
}
