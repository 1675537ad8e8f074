package telnebex.server.configuration;

import telnebex.api.utils.FileUtils;

/**
 * This class is used for setting an IP address into a batch file.
 * Used in stand-alone context.
 */
public class SetServerIP {
    /**
     * Sets an IP address (the server address) into a file.
     */
    public static void main(String[] args) throws Exception {
        // Check that there are enough parameters
        if (args.length != 2) {
            System.out.println("Usage: " + SetServerIP.class + " file pattern");
        } else {
            // Set up action to be performed
            TelnebexProperties.setStandAlone(); // We are in stand-alone context
            String srcFile = args[0];
            String pattern = args[1];
            // Get a suitable IP address
            String address = InetConfig.getIPWithLargestScopeAsString();
            // Read file, insert and write out
            String in = FileUtils.readAll(srcFile);
            // pattern is a regular expression, and address is used as a replacement string, where
            // "$" and "\" have special meaning.
            String out = in.replaceAll(pattern, address);
            FileUtils.writeAll(srcFile, out);
        }
    }
}
