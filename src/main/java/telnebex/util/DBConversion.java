package telnebex.util;

import telnebex.api.utils.StringUtils;

public class DBConversion {
    // Do we have Unicode support in the database?
    public static boolean UnicodeSupported = true;

    // Encode unicode text for the database if required...
    public static String UnicodeStringToDBText(String arg)
	throws java.io.UnsupportedEncodingException {
	
	// Are we running without UNICODE support?
	if (!UnicodeSupported) {
	    if (arg!=null) {
		byte [] buf = arg.getBytes("UTF-8");
		arg = StringUtils.bytesToString(buf);
	    }
	}
	return arg;
    }

    public static byte[] UnicodeStringToDBBytes(String arg)
	throws java.io.UnsupportedEncodingException {
	// A null string gives an empty array, which DBBytesToUnicodeString turns into "", so null does
	// not round-trip.
	return ((arg!=null)?arg.getBytes("UTF-8"):(new byte[0]));
    }
    
    // Just the reverse
    public static String DBTextToUnicodeString(String arg) 
	throws java.io.UnsupportedEncodingException{
	// Are we running without UNICODE support?
	if (!UnicodeSupported) {
	    if (arg !=null) {
		byte [] buf = StringUtils.stringToBytes(arg);
		arg = new String(buf, "UTF-8");
	    }
	}
	return arg;
    }
    
    public static String DBBytesToUnicodeString(byte [] arg)
	throws java.io.UnsupportedEncodingException {
	return ((arg!=null)?new String(arg, "UTF-8"):"");
    }
    
}
