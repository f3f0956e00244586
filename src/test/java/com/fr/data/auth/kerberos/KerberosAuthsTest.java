/*
 * Checks FineTest's Kerberos menu against a Kerby KDC started in this JVM, using the Derby
 * database from FineTestTest as the target of the query. startKdc starts both servers, points the
 * JDK at the krb5.conf in the KDC's work folder, creates a client and a service principal and
 * exports the client's key to a keytab. The tests then type the client and the keytab at the
 * prompts and check the query result, that the login stays in force, and the error path.
 */
package com.fr.data.auth.kerberos;

import com.fr.FineTestTest;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Menu 2 against a Kerby KDC on a localhost port, standing in for a real Kerberos KDC.
 */
public class KerberosAuthsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static String client;

    static File keytab;

    @BeforeClass
    public static void startKdc() throws Exception {
        // This must run first so that FineTestTest.url is set; it returns at once if Derby is
        // already running.
        FineTestTest.startDerby();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(folder.getRoot());
        kdc.setKdcHost("localhost");
        try (ServerSocket socket = new ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        // Only TCP is served, on the free port picked above.
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        // This must be set before any Kerberos login so that the JDK finds this KDC and its realm.
        System.setProperty("java.security.krb5.conf", new File(folder.getRoot(), "krb5.conf").getPath());
        client = "tester@" + kdc.getKdcConfig().getKdcRealm();
        // postgres/localhost is the service that the later GSS-API check asks a ticket for; only
        // the client is exported to the keytab.
        kdc.createPrincipals(client, "postgres/localhost");
        keytab = new File(folder.getRoot(), "tester.keytab");
        kdc.exportPrincipal(client, keytab);
    }

    @Test
    public void menuTwoLogsInThenQueriesAndLoginStaysInForce() throws Exception {
        String out = FineTestTest.run("1", "", "i", FineTestTest.url, "app", "app",
                "2", client, keytab.getPath(), "SELECT ID FROM CITY", "", "", "4", "N");
        assertFalse(out.contains("Exception"));
        assertTrue(out.contains("sql取数行数: 2 行"));

        // A later GSS-API user, handed no Subject, gets a ticket for a service.
        GSSManager manager = GSSManager.getInstance();
        // With a null credential, GSS-API gets the client's credentials itself, which works only
        // because the login's configuration stays installed and useSubjectCredsOnly is false; a
        // non-null first token means that a service ticket was issued.
        GSSContext context = manager.createContext(
                manager.createName("postgres/localhost", new Oid("1.2.840.113554.1.2.2.1")),
                new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
        assertNotNull(context.initSecContext(new byte[0], 0, 0));
    }

    @Test
    public void principalNotInKeytabPrintsErrorAndMenuReturns() throws Exception {
        String out = FineTestTest.run("1", "", "i", FineTestTest.url, "app", "app",
                "2", "nobody@EXAMPLE.COM", keytab.getPath(), "4", "N");
        // The principal has no key in the keytab, so the login fails and the menu is printed
        // again, which is why the prompt is counted twice.
        assertTrue(out.contains("LoginException"));
        assertEquals(2, FineTestTest.count(out, "Kerberos认证请输入2"));
    }
}
