package telnebex.util.dag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * DirectedGraph kept as adjacency maps: for each vertex, its successors with the edge weights.
 * Vertices keep the order they were added in.
 */
public class JbDirectedGraph implements DirectedGraph {

	private LinkedHashMap<Object, LinkedHashMap<Object, Integer>> edges;

	public JbDirectedGraph(int initialCapacity) {
		edges = new LinkedHashMap<Object, LinkedHashMap<Object, Integer>>(initialCapacity);
	}

	public boolean equals(Object o) {
		return o instanceof JbDirectedGraph && edges.equals(((JbDirectedGraph) o).edges);
	}

	public int hashCode() {
		return edges.hashCode();
	}

	/**
	 * False if v is already a vertex.
	 */
	public boolean addVertex(Object v) {
		if (edges.containsKey(v))
			return false;
		edges.put(v, new LinkedHashMap<Object, Integer>());
		return true;
	}

	public boolean hasVertex(Object v) {
		return edges.containsKey(v);
	}

	public boolean hasVertices() {
		return !edges.isEmpty();
	}

	public int vertexCount() {
		return edges.size();
	}

	public Object[] verticesToArray() {
		return edges.keySet().toArray();
	}

	/**
	 * Adds the edge v1 -> v2; false if a vertex is missing or the edge exists.
	 */
	public boolean addEdge(Object v1, Object v2, int weight) {
		if (!edges.containsKey(v1) || !edges.containsKey(v2) || edges.get(v1).containsKey(v2))
			return false;
		edges.get(v1).put(v2, new Integer(weight));
		return true;
	}

	public boolean hasEdge(Object v1, Object v2) {
		return edges.containsKey(v1) && edges.get(v1).containsKey(v2);
	}

	/**
	 * The weight of the edge v1 -> v2, 0 if there is none.
	 */
	public int edgeWeight(Object v1, Object v2) {
		return hasEdge(v1, v2) ? edges.get(v1).get(v2).intValue() : 0;
	}

	public int inDegree(Object v) {
		int n = 0;
		for (Map<Object, Integer> out : edges.values())
			if (out.containsKey(v))
				n++;
		return n;
	}

	public int outDegree(Object v) {
		return edges.containsKey(v) ? edges.get(v).size() : 0;
	}

	public Object[] adjacentsOf(Object v) {
		return edges.containsKey(v) ? edges.get(v).keySet().toArray() : new Object[0];
	}

	public boolean isIsolated(Object v) {
		return inDegree(v) == 0 && outDegree(v) == 0;
	}

	public boolean hasEdges() {
		return edgeCount() > 0;
	}

	public int edgeCount() {
		int n = 0;
		for (Map<Object, Integer> out : edges.values())
			n += out.size();
		return n;
	}

	/**
	 * The sum of all edge weights.
	 */
	public int edgeWeight() {
		int sum = 0;
		for (Map<Object, Integer> out : edges.values())
			for (Integer w : out.values())
				sum += w.intValue();
		return sum;
	}

	/**
	 * The vertices ordered so that for every edge v1 -> v2, v1 comes before v2; null if the graph
	 * has a cycle.
	 */
	public Object[] topologicalSort() {
		Map<Object, Integer> in = new LinkedHashMap<Object, Integer>();
		for (Object v : edges.keySet())
			in.put(v, new Integer(0));
		for (Map<Object, Integer> out : edges.values())
			for (Object w : out.keySet())
				in.put(w, new Integer(in.get(w).intValue() + 1));
		LinkedList<Object> ready = new LinkedList<Object>();
		for (Object v : in.keySet())
			if (in.get(v).intValue() == 0)
				ready.add(v);
		List<Object> sorted = new ArrayList<Object>();
		while (!ready.isEmpty()) {
			Object v = ready.removeFirst();
			sorted.add(v);
			for (Iterator<Object> it = edges.get(v).keySet().iterator(); it.hasNext();) {
				Object w = it.next();
				int n = in.get(w).intValue() - 1;
				in.put(w, new Integer(n));
				if (n == 0)
					ready.add(w);
			}
		}
		if (sorted.size() < edges.size())
			return null;
		return sorted.toArray();
	}

	public boolean hasCycle() {
		return topologicalSort() == null;
	}

	/**
	 * True if the vertices form one chain v1 -> v2 -> ... -> vn.
	 */
	public boolean isLinearList() {
		if (hasCycle())
			return false;
		int starts = 0;
		for (Object v : edges.keySet()) {
			if (outDegree(v) > 1 || inDegree(v) > 1)
				return false;
			if (inDegree(v) == 0)
				starts++;
		}
		return starts <= 1;
	}
}
