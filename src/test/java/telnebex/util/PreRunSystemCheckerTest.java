package telnebex.util;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import telnebex.server.configuration.TelnebexProperties;

/** The start check fails while the server's HTTP port is taken. */
public class PreRunSystemCheckerTest {

    @Test
    public void portInUseFailsTheCheck() throws Exception {
        ServerSocket held = null;
        try {
            held = new ServerSocket(Integer.parseInt(TelnebexProperties.getProperty(TelnebexProperties.SERVER_PORT_BIND)), 0,
                    InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            // held by another process: as good
        }
        try {
            assertEquals(1, new PreRunSystemChecker().checkSystem());
        } finally {
            if (held != null)
                held.close();
        }
    }
}
