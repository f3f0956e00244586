/*
 * Runs FineTest.main end to end by feeding scripted answers through System.in and capturing what
 * it prints, against a Derby network server that is started once in this JVM and holds an
 * in-memory database with a two-row CITY table. startDerby publishes its JDBC url in the static
 * url field, which the tests type as the connection answer. Other test classes reuse the same
 * server by calling startDerby, and they also call run and count.
 */
package com.fr;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drives FineTest.main as a user would, against a Derby network server in this JVM.
 */
public class FineTestTest {

    public static String url;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startDerby() throws Exception {
        // Other test classes call this method too, so a set url means the server and the CITY
        // table are already in place and nothing is started twice.
        if (url != null) {
            return;
        }
        int port;
        // Binding port 0 lets the OS pick a free port, which is released here so Derby can listen
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
        server.start(null);
        // The server starts in the background, so it is pinged until it answers: up to 51 tries
        // 100 ms apart, about five seconds, after which the last ping failure is thrown.
        for (int i = 0; ; i++) {
            try {
                server.ping();
                break;
            } catch (Exception e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        // memory: keeps the database in RAM, and create=true makes it on the first connection.
        url = "jdbc:derby://localhost:" + port + "/memory:finetest;create=true";
        try (Connection connection = DriverManager.getConnection(url, "app", "app")) {
            connection.createStatement().execute("CREATE TABLE CITY (ID INT, NAME VARCHAR(20))");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO CITY VALUES (?, ?)");
            // The second name is the UTF-8 bytes of "café" read as ISO-8859-1, so é becomes the
            // two characters Ã©; the tests check that this text prints as stored and that it can
            // be turned back into "café".
            String[] names = {"Paris", new String("café".getBytes("UTF-8"), "ISO-8859-1")};
            for (int i = 0; i < names.length; i++) {
                insert.setInt(1, i + 1);
                insert.setString(2, names[i]);
                insert.executeUpdate();
            }
        }
    }

    /**
     * Types the lines at FineTest's prompts, then ends the input, and returns all it printed.
     * Reading on past the end many times fails the test instead of looping.
     */
    public static String run(String... lines) throws Exception {
        // Each answer ends with a newline, the last one included, so every answer reads as a full
        // line.
        InputStream in = new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes("UTF-8")) {
            int readsAtEnd;

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Once all bytes are consumed, each further read counts, and the eleventh throws,
                // so a prompt that keeps repeating on empty input ends the test instead of hanging
                // it.
                if (available() == 0 && ++readsAtEnd > 10) throw new AssertionError("FineTest asked for more input");
                return super.read(b, off, len);
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        PrintStream print = new PrintStream(out, true, "UTF-8");
        System.setIn(in);
        System.setOut(print);
        // Errors go to the same buffer, so exception names printed on stderr can be asserted
        // together with the prompts.
        System.setErr(print);
        try {
            FineTest.main(new String[0]);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return out.toString("UTF-8");
    }

    public static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so a match at the very end still counts: splitting
        // "abab" on "ab" gives three empty pieces, hence 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void menuOneQueriesAndPrintsEveryRow() throws Exception {
        // Each prompt that is asserted twice here has a blank answer typed just before its real
        // answer.
        String out = run("1", "", "i", "", url, "app", "app",
                "1", "", "SELECT ID, NAME FROM CITY ORDER BY ID", "", "", "4", "N");
        assertEquals(2, count(out, "请输入数据库url:"));
        assertEquals(2, count(out, "请输入要查询的sql语句:"));
        assertTrue(out.contains("1 |Paris |"));
        // Row 2 is printed exactly as stored, still misdecoded.
        assertTrue(out.contains("2 |cafÃ© |"));
        assertTrue(out.contains("sql取数行数: 2 行"));
    }

    @Test
    public void menuOneRepairsMisdecodedTextAndSurvivesBadSql() throws Exception {
        // The ISO-8859-1 and UTF-8 answers follow the query for row 2, whose output is asserted as
        // "café": encoding "cafÃ©" as ISO-8859-1 gives back the UTF-8 bytes of "café".
        String out = run("1", "", "i", url, "app", "app",
                "1", "SELECT NOPE FROM CITY", "1", "SELECT NAME FROM CITY WHERE ID = 2", "ISO-8859-1", "UTF-8",
                "4", "N");
        assertTrue(out.contains("SQLSyntaxErrorException"));
        assertTrue(out.contains("café |"));
        assertTrue(out.contains("sql取数行数: 1 行"));
    }

    @Test
    public void menuThreeListsTablesOfSchemaOrOfAllWhenSkipped() throws Exception {
        String out = run("1", "", "i", url, "app", "app", "3", "APP", "3", "", "4", "N");
        // The table line is expected once for the APP answer and once for the blank answer, so the
        // blank answer must also list APP's tables.
        assertEquals(2, count(out, "sqlSchema:APP tableName:CITY type:TABLE"));
    }

    @Test
    public void menuFourThenYStartsAnotherRound() throws Exception {
        // The second round names Derby's client driver class explicitly and still reaches the same
        // database.
        String out = run("1", "", "i", url, "app", "app", "4", "Y",
                "", "z", "org.apache.derby.jdbc.ClientDriver", url, "app", "app", "3", "APP", "4", "N");
        // One welcome line is printed per round.
        assertEquals(2, count(out, "欢迎使用测试连接小工具:"));
        assertTrue(out.contains("tableName:CITY"));
        assertTrue(out.endsWith("谢谢使用,再见!\n"));
        // Input ending at the menu leaves it as "4" does.
        assertTrue(run("1", "", "i", url, "app", "app").endsWith("谢谢使用,再见!\n"));
    }

    @Test
    public void startOptionTwoNamesTheJarSupplyingNetty() throws Exception {
        File lib = folder.newFolder("lib");
        File jar = new File(lib, "netty-all.jar");
        // The jar holds only the io/netty/bootstrap/ directory entry, and the expected line names
        // the jar by its jar: URL.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("io/netty/bootstrap/"));
        }
        assertTrue(run("2", lib.getAbsolutePath()).contains("netty加载的路径为jar:" + jar.toURI()));
        // A folder without any jar gives the failure message instead.
        assertTrue(run("2", folder.newFolder("empty").getAbsolutePath()).contains("不能加载netty包!"));
    }
}
