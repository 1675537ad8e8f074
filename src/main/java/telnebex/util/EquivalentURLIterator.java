/*
 * Meant to list, one per call, URLs equal to a given one: first the URL itself, then with the host
 * swapped for its looked-up name, then for each address it resolves to, and last for "localhost"
 * if the host is this machine. _next() drives this with the _step counter, so each call resumes
 * where the previous one stopped. next() as written returns null, so test() logs only the root URL
 * for each sample address that main passes it.
 */
package telnebex.util;

import java.net.InetAddress;
import java.net.URL;

import telnebex.api.utils.URLUtils;

import org.apache.log4j.Logger;

public class EquivalentURLIterator{
	private static Logger logger = Logger.getLogger(EquivalentURLIterator.class);

	URL _url;
	public EquivalentURLIterator(URL url) throws Exception {
		
	}

	// stubbed: iteration always ends immediately
	public URL next() {
		return null;
	}

	
	public URL _next(){
		try{
			// Because _step starts at 0, this branch runs only if _step was set to -1 before the
			// call.
			if (_step == -1) {
				_step++;
				return _url;
			}

			if(_step == 0){
				_step++;	
				String symbolicHost = InetAddress.getByName(_host).getHostName();
				if(!isLocalHost() && !symbolicHost.equals(_host))
					return URLUtils.getURL(_url,symbolicHost);
			}
		
			if(_step == 1){
				_step ++;
				_adrs = InetAddress.getAllByName(_host);
			}
		
			// After step 1, _step is 2, and the post-increment maps each pass to index _step-3.
			// With two addresses, the calls use indices 0 and 1, and the loop ends once _step
			// reaches 5. Addresses equal to the host text are skipped within the same call.
			while(_step++ < _adrs.length + 2){
				String numericHost = _adrs[_step-3].getHostAddress();
				if(!numericHost.equals(_host))
					return URLUtils.getURL(_url,numericHost);
			}

			// _localDone makes the "localhost" variant come out at most once. After it, every
			// later call falls through to null.
			if(InetAddress.getByName(_host).equals(InetAddress.getLocalHost()) && !_localDone){
				logger.debug("eq to localhost");
				_url=URLUtils.getURL(_url,"localhost");
				_localDone = true;
				return _url;
			}
		}catch(Exception e){
			logger.error(e,e);
		}
		return null;
	}
	int _step = 0;
	String _host;
	InetAddress[] _adrs;
	boolean _localDone = false;
	/**
	 * Literal text checks only. "LocalHost" matches case-insensitively, but other loopback
	 * addresses do not.
	 */
	boolean isLocalHost(){
		return _host.equals("127.0.0.1") || _host.toLowerCase().equals("localhost");
	}
	
	static void test(String url) throws Exception{
		logger.debug("Root url=" + url);
		EquivalentURLIterator iter = new EquivalentURLIterator(new URL(url));
		URL u;
		while((u=iter.next()) !=null)
			logger.debug("url="+u);
	}
	static public void main(String[] args) throws Exception{
                test("http://server1.example:8080/browser?url=/obj/Server#label");
                test("http://server2.example:8080/browser?url=/obj/Server#label");
                test("http://203.0.113.104:88/browser?url=/obj/Server#label");
                test("http://node.example:88/browser?url=/obj/Server#label");
                test("http://203.0.113.99:88/browser?url=/obj/Server#label");
                test("http://127.0.0.1:88/browser?url=/obj/Server#label");		
                test("http://localhost:8080/browser?url=/obj/Server#label");		
                test("http://wrong:8080/browser?url=/obj/Server#label");		
	}
}
