/*
 * Groups a list of items, a map of edges and the minimum and maximum x and y bounds.
 */
package R.R.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GraphLayoutData
{
    final List items = new ArrayList();
    final Map edgeMap = new HashMap();
    double minX;
    double minY;
    double maxX;
    double maxY;
}
