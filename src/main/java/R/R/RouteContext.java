/*
 * Groups one component of each edge kind under a name. The name is fixed at construction, and
 * every component slot starts null until the code that builds the context fills it.
 */
package R.R;

/**
 * A named set of edge components; only the path calculator and the bend handler are required.
 */
final class RouteContext {
    final String name;
    Li connectionHandler;
    J nodeFactory;
    yf routeListener;
    Ou obstacleMap;
    yU pathPainter;
    U3 pathCalculator;
    Km routeSearch;
    C routeOptions;
    Oa routeResult;
    Y7 portLayout;
    Lk bendHandler;
    j1 routeStyle;
    j2 routeEventSink;
    yI segmentStore;
    e8 routeValidator;
    L1 routeMetrics;

    RouteContext(String name) {
        this.name = name;
    }
}
