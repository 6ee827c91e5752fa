/*
 * Keeps a table of named route contexts, each built from a map that pairs handler types with
 * instances, and looks up one instance by context name and type. Each handler type is resolved by
 * class name on first use and cached in a static field of ClassLookup, so register and
 * getComponent share the same Class objects. register copies each matching map entry into a new
 * context and getComponent hands those entries back by identity comparison of the requested type.
 * defaultHandlers yields a map holding the two entries register requires, so it can seed a
 * registration. bind moves a component onto a registered context, and a separate DEFAULT context
 * is kept outside the table.
 */
package R.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds a fixed DEFAULT context plus a mutable name-to-context table that register, unregister and
 * bind read and change.
 */
public final class RouterRegistry {
    /**
     * Built once in the constructor with both required handlers set, and never put into contexts,
     * so lookups by name do not see it.
     */
    private final RouteContext defaultContext;
    /**
     * Read-only live view of the key set of contexts, so it always reflects the latest register
     * and unregister calls without being rebuilt.
     */
    Set contextNames;
    /**
     * Maps a context name to its RouteContext; a plain HashMap, so registering an existing name
     * replaces the old context and a null name is accepted as a key.
     */
    Map contexts;

    /**
     * Private, so outside this package instances come only through the constructor that takes a
     * RouterRegistryAccess.
     */
    private RouterRegistry() {
        defaultContext = new RouteContext("DEFAULT");
        // The DEFAULT context gets the same two handlers that register refuses to do without, so
        // it meets that same rule.
        defaultContext.bendHandler = new DefaultBendHandler();
        defaultContext.pathCalculator = new DefaultPathCalculator();
        contexts = new HashMap();
        // The view must wrap the key set of the map created just above; wrapping any other set
        // would let contextNames drift from contexts.
        contextNames = Collections.unmodifiableSet(contexts.keySet());
    }

    /**
     * Returns a new map on each call, with exactly two entries keyed by the same Class objects
     * that register looks up, so register(name, defaultHandlers()) passes both null checks. In
     * that case every other component of the context stays null.
     */
    public Map defaultHandlers() {
        Map handlers = new HashMap();
        Class bendHandlerType;
        // Loads the class by name only while the static cache is empty and stores it there, so
        // later calls in this class reuse the same Class object.
        if(ClassLookup.bendHandlerClass == null) {
            bendHandlerType = ClassLookup.loadClass("R.R.Lk");
            ClassLookup.bendHandlerClass = bendHandlerType;
        }
        else {
            bendHandlerType = ClassLookup.bendHandlerClass;
        }

        // The key must be the Class object that register uses for bendHandler, or the entry would
        // not be found there.
        handlers.put(bendHandlerType, new DefaultBendHandler());
        Class pathCalculatorType;
        if(ClassLookup.pathCalculatorClass == null) {
            pathCalculatorType = ClassLookup.loadClass("R.R.U3");
            ClassLookup.pathCalculatorClass = pathCalculatorType;
        }
        else {
            pathCalculatorType = ClassLookup.pathCalculatorClass;
        }

        // Same keying rule for the pathCalculator entry that register requires.
        handlers.put(pathCalculatorType, new DefaultPathCalculator());
        return handlers;
    }

    /**
     * Builds a fresh context for the name; each of the fifteen components is read from handlers by
     * its Class key, and a key that is absent leaves that field null. A value stored under a key
     * whose type does not match makes its cast fail with ClassCastException. The map is only read,
     * never kept or changed.
     */
    public void register(String contextName, Map handlers) {
        // A new context each time, so registering a name again discards every component the
        // earlier context held.
        RouteContext context = new RouteContext(contextName);
        Class connectionHandlerType;
        if(ClassLookup.connectionHandlerClass == null) {
            connectionHandlerType = ClassLookup.loadClass("R.R.Li");
            ClassLookup.connectionHandlerClass = connectionHandlerType;
        }
        else {
            connectionHandlerType = ClassLookup.connectionHandlerClass;
        }

        // Looked up by exact key; an instance stored under a superclass or interface key other
        // than this Class is not picked up.
        context.connectionHandler = (Li) handlers.get(connectionHandlerType);
        Class nodeFactoryType;
        if(ClassLookup.nodeFactoryClass == null) {
            nodeFactoryType = ClassLookup.loadClass("R.R.J");
            ClassLookup.nodeFactoryClass = nodeFactoryType;
        }
        else {
            nodeFactoryType = ClassLookup.nodeFactoryClass;
        }

        context.nodeFactory = (J) handlers.get(nodeFactoryType);
        Class routeListenerType;
        if(ClassLookup.routeListenerClass == null) {
            routeListenerType = ClassLookup.loadClass("R.R.yf");
            ClassLookup.routeListenerClass = routeListenerType;
        }
        else {
            routeListenerType = ClassLookup.routeListenerClass;
        }

        context.routeListener = (yf) handlers.get(routeListenerType);
        Class obstacleMapType;
        if(ClassLookup.obstacleMapClass == null) {
            obstacleMapType = ClassLookup.loadClass("R.R.Ou");
            ClassLookup.obstacleMapClass = obstacleMapType;
        }
        else {
            obstacleMapType = ClassLookup.obstacleMapClass;
        }

        context.obstacleMap = (Ou) handlers.get(obstacleMapType);
        Class pathPainterType;
        if(ClassLookup.pathPainterClass == null) {
            pathPainterType = ClassLookup.loadClass("R.R.yU");
            ClassLookup.pathPainterClass = pathPainterType;
        }
        else {
            pathPainterType = ClassLookup.pathPainterClass;
        }

        context.pathPainter = (yU) handlers.get(pathPainterType);
        Class pathCalculatorType;
        if(ClassLookup.pathCalculatorClass == null) {
            pathCalculatorType = ClassLookup.loadClass("R.R.U3");
            ClassLookup.pathCalculatorClass = pathCalculatorType;
        }
        else {
            pathCalculatorType = ClassLookup.pathCalculatorClass;
        }

        // One of the two required components; its check comes only after all fields are filled, at
        // the end of the method.
        context.pathCalculator = (U3) handlers.get(pathCalculatorType);
        Class routeSearchType;
        if(ClassLookup.routeSearchClass == null) {
            routeSearchType = ClassLookup.loadClass("R.R.Km");
            ClassLookup.routeSearchClass = routeSearchType;
        }
        else {
            routeSearchType = ClassLookup.routeSearchClass;
        }

        context.routeSearch = (Km) handlers.get(routeSearchType);
        Class routeOptionsType;
        if(ClassLookup.routeOptionsClass == null) {
            routeOptionsType = ClassLookup.loadClass("R.R.C");
            ClassLookup.routeOptionsClass = routeOptionsType;
        }
        else {
            routeOptionsType = ClassLookup.routeOptionsClass;
        }

        context.routeOptions = (C) handlers.get(routeOptionsType);
        Class routeResultType;
        if(ClassLookup.routeResultClass == null) {
            routeResultType = ClassLookup.loadClass("R.R.Oa");
            ClassLookup.routeResultClass = routeResultType;
        }
        else {
            routeResultType = ClassLookup.routeResultClass;
        }

        context.routeResult = (Oa) handlers.get(routeResultType);
        Class portLayoutType;
        if(ClassLookup.portLayoutClass == null) {
            portLayoutType = ClassLookup.loadClass("R.R.Y7");
            ClassLookup.portLayoutClass = portLayoutType;
        }
        else {
            portLayoutType = ClassLookup.portLayoutClass;
        }

        context.portLayout = (Y7) handlers.get(portLayoutType);
        Class bendHandlerType;
        if(ClassLookup.bendHandlerClass == null) {
            bendHandlerType = ClassLookup.loadClass("R.R.Lk");
            ClassLookup.bendHandlerClass = bendHandlerType;
        }
        else {
            bendHandlerType = ClassLookup.bendHandlerClass;
        }

        // The second required component, checked together with pathCalculator below.
        context.bendHandler = (Lk) handlers.get(bendHandlerType);
        Class routeStyleType;
        if(ClassLookup.routeStyleClass == null) {
            routeStyleType = ClassLookup.loadClass("R.R.j1");
            ClassLookup.routeStyleClass = routeStyleType;
        }
        else {
            routeStyleType = ClassLookup.routeStyleClass;
        }

        context.routeStyle = (j1) handlers.get(routeStyleType);
        Class routeEventSinkType;
        if(ClassLookup.routeEventSinkClass == null) {
            routeEventSinkType = ClassLookup.loadClass("R.R.j2");
            ClassLookup.routeEventSinkClass = routeEventSinkType;
        }
        else {
            routeEventSinkType = ClassLookup.routeEventSinkClass;
        }

        context.routeEventSink = (j2) handlers.get(routeEventSinkType);
        Class segmentStoreType;
        if(ClassLookup.segmentStoreClass == null) {
            segmentStoreType = ClassLookup.loadClass("R.R.yI");
            ClassLookup.segmentStoreClass = segmentStoreType;
        }
        else {
            segmentStoreType = ClassLookup.segmentStoreClass;
        }

        context.segmentStore = (yI) handlers.get(segmentStoreType);
        Class routeValidatorType;
        if(ClassLookup.routeValidatorClass == null) {
            routeValidatorType = ClassLookup.loadClass("R.R.e8");
            ClassLookup.routeValidatorClass = routeValidatorType;
        }
        else {
            routeValidatorType = ClassLookup.routeValidatorClass;
        }

        context.routeValidator = (e8) handlers.get(routeValidatorType);
        Class routeMetricsType;
        if(ClassLookup.routeMetricsClass == null) {
            routeMetricsType = ClassLookup.loadClass("R.R.L1");
            ClassLookup.routeMetricsClass = routeMetricsType;
        }
        else {
            routeMetricsType = ClassLookup.routeMetricsClass;
        }

        context.routeMetrics = (L1) handlers.get(routeMetricsType);
        // Checks run before the put, so a failed registration leaves contexts and any earlier
        // context under this name unchanged.
        if(context.pathCalculator == null) {
            throw new IllegalArgumentException("Need PathCalculator instance!");
        }

        if(context.bendHandler == null) {
            throw new IllegalArgumentException("Need BendHandler instance!");
        }

        // Only reached when both required components are present; the name then appears in
        // contextNames at once through the live view.
        contexts.put(contextName, context);
    }

    /**
     * Returns null when the name is not registered, when the type matches none of the fifteen
     * component classes, or when the matching component was not supplied at registration. Types
     * are compared with ==, so asking for a subclass or an interface of a component class returns
     * null.
     */
    public Object getComponent(String contextName, Class type) {
        // The DEFAULT context is not in this table, so its name finds nothing unless it was
        // registered through register.
        RouteContext context = (RouteContext) contexts.get(contextName);
        if(context == null) {
            return null;
        }

        // Each type is resolved through the same static caches that register filled, so the ==
        // checks below compare against the identical Class objects used as keys there.
        Class connectionHandlerType;
        if(ClassLookup.connectionHandlerClass == null) {
            connectionHandlerType = ClassLookup.loadClass("R.R.Li");
            ClassLookup.connectionHandlerClass = connectionHandlerType;
        }
        else {
            connectionHandlerType = ClassLookup.connectionHandlerClass;
        }

        // The first match returns at once; the remaining types are resolved only when the earlier
        // ones do not match.
        if(type == connectionHandlerType) {
            return context.connectionHandler;
        }

        Class nodeFactoryType;
        if(ClassLookup.nodeFactoryClass == null) {
            nodeFactoryType = ClassLookup.loadClass("R.R.J");
            ClassLookup.nodeFactoryClass = nodeFactoryType;
        }
        else {
            nodeFactoryType = ClassLookup.nodeFactoryClass;
        }

        if(type == nodeFactoryType) {
            return context.nodeFactory;
        }

        Class routeListenerType;
        if(ClassLookup.routeListenerClass == null) {
            routeListenerType = ClassLookup.loadClass("R.R.yf");
            ClassLookup.routeListenerClass = routeListenerType;
        }
        else {
            routeListenerType = ClassLookup.routeListenerClass;
        }

        if(type == routeListenerType) {
            return context.routeListener;
        }

        Class obstacleMapType;
        if(ClassLookup.obstacleMapClass == null) {
            obstacleMapType = ClassLookup.loadClass("R.R.Ou");
            ClassLookup.obstacleMapClass = obstacleMapType;
        }
        else {
            obstacleMapType = ClassLookup.obstacleMapClass;
        }

        if(type == obstacleMapType) {
            return context.obstacleMap;
        }

        Class pathPainterType;
        if(ClassLookup.pathPainterClass == null) {
            pathPainterType = ClassLookup.loadClass("R.R.yU");
            ClassLookup.pathPainterClass = pathPainterType;
        }
        else {
            pathPainterType = ClassLookup.pathPainterClass;
        }

        if(type == pathPainterType) {
            return context.pathPainter;
        }

        Class pathCalculatorType;
        if(ClassLookup.pathCalculatorClass == null) {
            pathCalculatorType = ClassLookup.loadClass("R.R.U3");
            ClassLookup.pathCalculatorClass = pathCalculatorType;
        }
        else {
            pathCalculatorType = ClassLookup.pathCalculatorClass;
        }

        if(type == pathCalculatorType) {
            return context.pathCalculator;
        }

        Class routeSearchType;
        if(ClassLookup.routeSearchClass == null) {
            routeSearchType = ClassLookup.loadClass("R.R.Km");
            ClassLookup.routeSearchClass = routeSearchType;
        }
        else {
            routeSearchType = ClassLookup.routeSearchClass;
        }

        if(type == routeSearchType) {
            return context.routeSearch;
        }

        Class routeOptionsType;
        if(ClassLookup.routeOptionsClass == null) {
            routeOptionsType = ClassLookup.loadClass("R.R.C");
            ClassLookup.routeOptionsClass = routeOptionsType;
        }
        else {
            routeOptionsType = ClassLookup.routeOptionsClass;
        }

        if(type == routeOptionsType) {
            return context.routeOptions;
        }

        Class routeResultType;
        if(ClassLookup.routeResultClass == null) {
            routeResultType = ClassLookup.loadClass("R.R.Oa");
            ClassLookup.routeResultClass = routeResultType;
        }
        else {
            routeResultType = ClassLookup.routeResultClass;
        }

        if(type == routeResultType) {
            return context.routeResult;
        }

        Class portLayoutType;
        if(ClassLookup.portLayoutClass == null) {
            portLayoutType = ClassLookup.loadClass("R.R.Y7");
            ClassLookup.portLayoutClass = portLayoutType;
        }
        else {
            portLayoutType = ClassLookup.portLayoutClass;
        }

        if(type == portLayoutType) {
            return context.portLayout;
        }

        Class bendHandlerType;
        if(ClassLookup.bendHandlerClass == null) {
            bendHandlerType = ClassLookup.loadClass("R.R.Lk");
            ClassLookup.bendHandlerClass = bendHandlerType;
        }
        else {
            bendHandlerType = ClassLookup.bendHandlerClass;
        }

        if(type == bendHandlerType) {
            return context.bendHandler;
        }

        Class routeStyleType;
        if(ClassLookup.routeStyleClass == null) {
            routeStyleType = ClassLookup.loadClass("R.R.j1");
            ClassLookup.routeStyleClass = routeStyleType;
        }
        else {
            routeStyleType = ClassLookup.routeStyleClass;
        }

        if(type == routeStyleType) {
            return context.routeStyle;
        }

        Class routeEventSinkType;
        if(ClassLookup.routeEventSinkClass == null) {
            routeEventSinkType = ClassLookup.loadClass("R.R.j2");
            ClassLookup.routeEventSinkClass = routeEventSinkType;
        }
        else {
            routeEventSinkType = ClassLookup.routeEventSinkClass;
        }

        if(type == routeEventSinkType) {
            return context.routeEventSink;
        }

        Class segmentStoreType;
        if(ClassLookup.segmentStoreClass == null) {
            segmentStoreType = ClassLookup.loadClass("R.R.yI");
            ClassLookup.segmentStoreClass = segmentStoreType;
        }
        else {
            segmentStoreType = ClassLookup.segmentStoreClass;
        }

        if(type == segmentStoreType) {
            return context.segmentStore;
        }

        Class routeValidatorType;
        if(ClassLookup.routeValidatorClass == null) {
            routeValidatorType = ClassLookup.loadClass("R.R.e8");
            ClassLookup.routeValidatorClass = routeValidatorType;
        }
        else {
            routeValidatorType = ClassLookup.routeValidatorClass;
        }

        if(type == routeValidatorType) {
            return context.routeValidator;
        }

        Class routeMetricsType;
        if(ClassLookup.routeMetricsClass == null) {
            routeMetricsType = ClassLookup.loadClass("R.R.L1");
            ClassLookup.routeMetricsClass = routeMetricsType;
        }
        else {
            routeMetricsType = ClassLookup.routeMetricsClass;
        }

        if(type == routeMetricsType) {
            return context.routeMetrics;
        }

        // Falls through here for any type not among the fifteen component classes, whatever the
        // context holds.
        return null;
    }

    /**
     * Package-private access to the context that lives outside the named table.
     */
    RouteContext getDefaultContext() {
        return defaultContext;
    }

    /**
     * The name must already be registered, or the call fails with IllegalArgumentException before
     * the component is touched.
     */
    public void bind(ClassLookup component, String contextName) {
        RouteContext context = (RouteContext) contexts.get(contextName);
        if(context == null) {
            throw new IllegalArgumentException();
        }

        // Compared by identity: binding a component to the context it already has returns early,
        // so attach and reset are not repeated.
        if(ClassLookup.getContext(component) == context) {
            return;
        }

        // The context is set before the attach below, which reads it back through getContext.
        ClassLookup.setContext(component, context);
        // segmentStore is optional in register, so attach runs only for contexts that were given
        // one.
        if(ClassLookup.getContext(component).segmentStore != null) {
            ClassLookup.getContext(component).segmentStore.attach(component);
        }

        // Runs after the new context and its segment store are in place, whether or not an attach
        // took place.
        component.reset();
        if(RouterFlags.strict) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The returned set cannot be changed through this reference; names can be changed only through
     * register and unregister.
     */
    public Set getContextNames() {
        return contextNames;
    }

    /**
     * Removing a name that is not registered does nothing; the name leaves contextNames at once
     * through the live view.
     */
    public void unregister(String contextName) {
        contexts.remove(contextName);
    }

    /**
     * The argument is not used; this constructor exists only to reach the private no-argument
     * constructor from within the package.
     */
    RouterRegistry(RouterRegistryAccess access) {
        this();
    }
}
