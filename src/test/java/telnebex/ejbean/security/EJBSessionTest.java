package telnebex.ejbean.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.container.EJBContainer;
import telnebex.ejbean.EntityBean;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TableControl;

/**
 * Logs in against the user table of the database started by bin/db-start.sh.
 */
public class EJBSessionTest {

    @BeforeClass
    public static void addUser() throws Exception {
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        EJBContainer.deploy();
        EntityBean.update("DELETE FROM UserEJB WHERE id='tester'", new Object[0]);
        EntityBean.update("INSERT INTO UserEJB (id, password) VALUES ('tester', 'secret')", new Object[0]);
    }

    @Test
    public void acceptsTheRightPassword() {
        EJBSession session = new EJBSession("t1");
        assertTrue(session.login("tester", "secret"));
        assertEquals("tester", session.getUser());
    }

    @Test
    public void refusesAWrongPassword() {
        EJBSession session = new EJBSession("t2");
        assertFalse(session.login("tester", "wrong"));
        assertNull(session.getUser());
    }
}
