package telnebex.util;

/**
 * One entry of XSLUtil's id registers.
 */
public class Data {

	public String tree;
	public int counter;
	public String href;
	public String label;

	public String toString() {
		return "tree=" + tree + " counter=" + counter + " href=" + href + " label=" + label;
	}
}
