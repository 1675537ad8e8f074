package telnebex.util.dag;

/**
 * Interface defining core functionality of a directed graph object.
 * Vertices (or nodes) are implemented as Java objects. Adding different 
 * types of objects as vertices is supported.
 */
public interface DirectedGraph {
 /**
  * Redeclared so implementations define graph equality; by the Object contract, graphs that are
  * equal must also return the same hashCode.
  */
 public boolean equals(Object o);
 public int     hashCode();
 public boolean addVertex(Object v);
 public boolean hasVertex(Object v);
 public boolean hasVertices();
 public int     vertexCount();
 public Object[] verticesToArray();
 public boolean addEdge(Object v1, Object v2, int weight);
 public boolean hasEdge(Object v1, Object v2);
 public int     edgeWeight(Object v1, Object v2);
 public int     inDegree(Object v);
 public int     outDegree(Object v);
 public Object[] adjacentsOf(Object v);
 public boolean isIsolated(Object v);
 public boolean hasEdges();
 public int    edgeCount();
 /**
  * Overloads the two-argument edgeWeight; it takes no vertices, so it reports on the whole graph
  * rather than on one edge.
  */
 public int    edgeWeight();
 public Object[] topologicalSort();
 public boolean hasCycle();
 public boolean isLinearList();
}
