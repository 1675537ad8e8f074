package telnebex.server.configuration;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Picks the address of this machine that reaches furthest: global before site-local before
 * link-local, IPv4 addresses before IPv6 ones (which do not fit in host:port URLs as they are),
 * loopback last.
 */
public class InetConfig {

	public static InetAddress getIPWithLargestScope() {
		InetAddress best = InetAddress.getLoopbackAddress();
		int bestRank = rank(best);
		try {
			for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
				for (Enumeration<InetAddress> as = nis.nextElement().getInetAddresses(); as.hasMoreElements();) {
					InetAddress a = as.nextElement();
					int r = rank(a);
					if (r > bestRank) {
						best = a;
						bestRank = r;
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces to look at: loopback
		}
		return best;
	}

	public static String getIPWithLargestScopeAsString() {
		return getIPWithLargestScope().getHostAddress();
	}

	private static int rank(InetAddress a) {
		int scope;
		if (a.isLoopbackAddress())
			scope = 0;
		else if (a.isLinkLocalAddress())
			scope = 1;
		else if (a.isSiteLocalAddress())
			scope = 2;
		else
			scope = 3;
		return scope == 0 ? 0 : (a instanceof Inet4Address ? 3 : 0) + scope;
	}
}
