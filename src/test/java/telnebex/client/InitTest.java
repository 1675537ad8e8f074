package telnebex.client;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Iterator;

import org.junit.Test;

import telnebex.api.NetDB;
import telnebex.api.Parameters;
import telnebex.api.PasswordType;
import telnebex.api.Protocol;
import telnebex.api.common.Server;
import telnebex.rdf.NSMethod;
import telnebex.rdf.NSParameter;

public class InitTest {

    /**
     * A server object read after the client set-up is a telnebex.api.common.Server, and the
     * invocation URL its Login method builds names a method and parameters of the shipped schema.
     */
    @Test
    public void loginUrlParsesBackIntoTheShippedMethod() throws Exception {
        Protocol.newProtocol("test");
        Init.serviceInit();
        NetDB db = Protocol.getDB();
        db.load("<r:RDF xmlns:r='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
            + " xmlns:c='http://www.telnebex.org/rdf/common/'>"
            + "<c:Server r:about='http://127.0.0.1:8080/obj/cServer/S'/></r:RDF>");
        Server server = (Server) db.lookup("http://127.0.0.1:8080/obj/cServer/S");

        URL url = server.Login("admin", "secret").getURL();

        Parameters pars = new Parameters();
        NSMethod method = (NSMethod) db.lookup(pars.parseMethodQuery(url.getQuery()));
        assertEquals("Login", method.getLabel());
        assertEquals(telnebex.api.Server.CLASS_ID, method.getDomain().getID().toString());
        Iterator i = method.getParameters().iterator();
        NSParameter user = (NSParameter) i.next();
        NSParameter password = (NSParameter) i.next();
        assertEquals("admin", pars.get(user));
        assertEquals("secret", pars.get(password));
        assertEquals(PasswordType.class, password.getRange().getClass());
    }
}
