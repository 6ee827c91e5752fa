/*
 * Links a component to one route context and keeps the program-wide RouterRegistry. registry()
 * builds the registry on its first call. getContext falls back to the registry's default context
 * until setContext has bound the component, so an unbound component still has a context. loadClass
 * resolves a class by name for the cached type fields, and reset is the hook that subclasses
 * override to drop what they kept from an earlier context.
 */
package R.R;

/**
 * A component that works with the parts of one route context, set by RouterRegistry.bind. Also
 * caches the component types that RouterRegistry resolves by name, and holds the shared registry.
 */
public class ClassLookup {
    /**
     * These fields start null; each holds a component type once it has been resolved by name.
     */
    static Class connectionHandlerClass;
    static Class nodeFactoryClass;
    static Class routeListenerClass;
    static Class obstacleMapClass;
    static Class pathPainterClass;
    static Class pathCalculatorClass;
    static Class routeSearchClass;
    static Class routeOptionsClass;
    static Class routeResultClass;
    static Class portLayoutClass;
    static Class bendHandlerClass;
    static Class routeStyleClass;
    static Class routeEventSinkClass;
    static Class segmentStoreClass;
    static Class routeValidatorClass;
    static Class routeMetricsClass;

    private static RouterRegistry registry;

    private RouteContext context;

    /**
     * The one registry that the program shares, made on first use.
     */
    public static synchronized RouterRegistry registry() {
        // The method is synchronized on the class, so two threads making their first call at once
        // still get the same single registry.
        if(registry == null) {
            registry = new RouterRegistry(new RouterRegistryAccess());
        }
        return registry;
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an Error, so callers need no throws clause; the
            // message of the ClassNotFoundException is kept.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The context the component was bound to; one never bound works with the default context.
     */
    static RouteContext getContext(ClassLookup component) {
        return component.context != null ? component.context : registry().getDefaultContext();
    }

    static void setContext(ClassLookup component, RouteContext context) {
        component.context = context;
    }

    /**
     * Called once the component has a new context. The component keeps nothing that it derived
     * from its former context, so there is nothing to drop here; subclasses drop what they keep.
     */
    public void reset() {
    }
}
