package telnebex.api.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Tests on the platform the program runs on.
 */
public class SystemProperties {

	public static boolean isWindowsPlatform() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/**
	 * Linux on an x86 processor, where the bin/linux native engines run.
	 */
	public static boolean isLinuxX86Platform() {
		String arch = System.getProperty("os.arch", "").toLowerCase();
		return System.getProperty("os.name", "").toLowerCase().startsWith("linux")
				&& (arch.equals("x86") || arch.equals("i386") || arch.equals("i686") || arch.equals("amd64") || arch.equals("x86_64"));
	}

	/**
	 * True on Windows when the current user is in the local Administrators group (the well-known
	 * SID S-1-5-32-544, as "whoami /groups" lists it).
	 */
	public static boolean isCurrentUserWindowsAdministrator() {
		if (!isWindowsPlatform())
			return false;
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "whoami", "/groups" });
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			boolean admin = false;
			String line;
			while ((line = in.readLine()) != null) {
				if (line.indexOf("S-1-5-32-544") >= 0)
					admin = true;
			}
			in.close();
			p.waitFor();
			return admin;
		} catch (Exception e) {
			return false;
		}
	}
}
