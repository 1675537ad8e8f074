/*
 * Static flags for publishing, unpublishing, indexing, idle and full loading, plus a content
 * string, shared by every caller in the process. Instances hold no state of their own, and reset()
 * returns everything to its starting values.
 */
package telnebex.server.service;

public class ServerStatus {

	static boolean idle = false;

	static boolean publishing = false;
	static boolean unpublishing = false;
	static boolean indexing = false;

	static String content;

    /* isFullyLoaded determines if server and all extensions are loaded */
    private static boolean isFullyLoaded;

	public ServerStatus() {
	}

	/**
	 * Clears every flag to false and sets content to "", so a new service start begins from a
	 * known state.
	 */
	public static void reset() {
		content = "";
		idle = false;
		publishing = false;
		unpublishing = false;
		indexing = false;
        isFullyLoaded = false;
	}

	public static boolean isPublishing() {
		return publishing;
	}

	public static void setPublishing(boolean b) {
		publishing = b;
	}

	public static boolean isUnpublishing() {
		return unpublishing;
	}

	public static void setUnpublishing(boolean b) {
		unpublishing = b;
	}

	public static boolean isIndexing() {
		return indexing;
	}

	public static boolean isFullyLoaded() {
        return isFullyLoaded;
    }

	public static void setIndexing(boolean b) {
		indexing = b;
	}

	/**
	 * Never returns null: if content was never set or setContent(null) was called, "" is returned
	 * instead.
	 */
	public static String getContent() {
		if (null != content) {
			return content;
		} else {
			return "";
		}
	}

	public static void setContent(String s) {
		content = s;
	}

    public static void setFullyLoaded(boolean b) {
        isFullyLoaded = b;
    }
}
