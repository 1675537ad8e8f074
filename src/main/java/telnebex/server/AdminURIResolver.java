/*
 * Lets an XSLT transformer load referenced documents by executing each href as a Bookmark and
 * handing back the returned content as a stream.
 */
package telnebex.server;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import telnebex.api.Bookmark;
import telnebex.api.MIMEObject;

public class AdminURIResolver implements URIResolver {

    private String sessionid;

    public AdminURIResolver(String sessionid) {
        this.sessionid = sessionid;
    }

    private AdminURIResolver() {
    }

    /**
     * base is ignored, so hrefs must be absolute URLs. A malformed href returns null, which lets
     * the transformer use its default resolution, while other checked failures are rethrown
     * wrapped with the href.
     */
    public Source resolve(String href, String base) {
        try {

            Bookmark bookmark = new Bookmark(new URL(href));
            MIMEObject mime = bookmark.execute(null);
            StringReader reader = new StringReader(mime.getContent());
            return new StreamSource(reader);
        } catch (RuntimeException run) {
            throw run;
        } catch (MalformedURLException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Could not resolve " + href, e);
        }
    }

}
