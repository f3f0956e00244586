/*
 * Interactive console tool that either tests database access over JDBC or finds which jar supplies
 * the netty bootstrap package in a chosen lib directory. main reads one menu answer from standard
 * input and hands the same reader to testConnection, which collects driver, URL and credentials
 * and then loops over a test menu. Test menu options 1 and 2 call databaseTest, which opens its
 * own connection, runs one query and times each stage. All input comes line by line from that one
 * shared reader, so prompts and answers must arrive in the order the code asks for them.
 */
package com.fr;

import com.fr.data.auth.kerberos.KerberosAuths;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *
 * 用于连接测试的小工具
 */
public class FineTest {

    public static void main(String[] args) throws ClassNotFoundException, SQLException, IOException {
        //获取控制台输入
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        System.out.println("欢迎使用Acme环境测试工具,测试数据库连接情况请输入1;测试websocket依赖包netty位置请输入2");
        String line = reader.readLine();

        // The choice is matched with contains rather than equals, so any line holding the digit
        // selects this branch.
        if(line.contains("1")) {
            testConnection(reader);
            System.out.println("继续使用请输入Y/y,退出输入N/n:");
            String code = reader.readLine();
            // Any answer other than Y or y, including end of input (null), ends the loop.
            while ("Y".equals(code) || "y".equals(code)) {
                testConnection(reader);
                System.out.println("继续使用请输入Y/y,退出输入N/n:");
                code = reader.readLine();
            }
            reader.close();
        }
        if(line.contains("2")) {

            System.out.println("请输入报表服务器工程WEB_INF/lib的绝对路径:");
            line = reader.readLine();
            File jarFiles = new File(line);
            List<URL> urls = new LinkedList<URL>();
            if (jarFiles.isDirectory()) {
                File[] files = jarFiles.listFiles();
                if(files != null) {
                    for (File f : files) {
                        if (f.getName().endsWith(".jar")) {
                            // Builds a file URL from the jar's absolute path so the class loader
                            // can search inside it.
                            urls.add(new URL("file", null, f.getAbsolutePath()));
                        }
                    }
                }
            }
            // Only names ending in .jar are added. If the path is not a directory, urls stays
            // empty and only the parent loader is searched.
            URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), FineTest.class.getClassLoader());
            // getResource asks the parent loader first, so a netty copy already on this tool's own
            // classpath is reported before any jar in the given directory.
            URL nettyLocation = classLoader.getResource("io/netty/bootstrap");
            if(nettyLocation != null) {
                System.out.println("netty加载的路径为" + nettyLocation.toString());
                System.out.println("如果加载的jar包不是4.1.7版本,请删除相关jar包");
            } else {
                System.out.println("不能加载netty包!");
            }
        }

        System.out.println("谢谢使用,再见!");
    }

    /**
     * Gathers connection details once, loads the driver, then loops over the test menu with those
     * same details until the user asks for new ones.
     */
    private static void testConnection(BufferedReader reader) throws IOException, ClassNotFoundException {
        Map<String,String> driverMap = new HashMap<String, String>();
        List<DriverInfo> infos = new LinkedList<DriverInfo>();
        //数据库驱动
        String driver = null;
        //数据库url
        String url = null;
        //用户名
        String userName = null;
        //密码
        String password = null;

        // Keys a to y, skipping l, u, v and z, so z or any other unlisted code leads to manual
        // driver entry. A new driver must be added both here and to infos.
        driverMap.put("a", "com.mysql.jdbc.Driver");
        driverMap.put("b", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        driverMap.put("c", "oracle.jdbc.driver.OracleDriver");
        driverMap.put("d", "com.ibm.db2.jcc.DB2Driver");
        driverMap.put("e", "org.apache.hive.jdbc.HiveDriver");
        driverMap.put("f", "com.vertica.jdbc.Driver");
        driverMap.put("g", "com.pivotal.jdbc.GreenplumDriver");
        driverMap.put("h", "org.postgresql.Driver");
        driverMap.put("i", "org.apache.derby.jdbc.ClientDriver");
        driverMap.put("j", "com.kingbase.Driver");
        driverMap.put("k", "com.gbase.jdbc.Driver");
        driverMap.put("m", "com.informix.jdbc.IfxDriver");
        driverMap.put("n", "com.gbasedbt.jdbc.IfxDriver");
        driverMap.put("o", "com.facebook.presto.jdbc.PrestoDriver");
        driverMap.put("p", "com.sap.db.jdbc.Driver");
        driverMap.put("q", "com.sybase.jdbc4.jdbc.SybDriver");
        driverMap.put("r", "com.teradata.jdbc.TeraDriver");
        driverMap.put("s", "com.cloudera.impala.jdbc41.Driver");
        driverMap.put("t", "org.apache.kylin.jdbc.Driver");
        driverMap.put("w", "org.apache.phoenix.jdbc.PhoenixDriver");
        driverMap.put("x", "com.amazon.redshift.jdbc41.Driver");
        driverMap.put("y", "com.intersys.jdbc.CacheDriver");

        // Same pairs as driverMap, kept in a list because HashMap iteration order is not insertion
        // order, and the menu should print in this order.
        infos.add(new DriverInfo("a", "com.mysql.jdbc.Driver"));
        infos.add(new DriverInfo("b", "com.microsoft.sqlserver.jdbc.SQLServerDriver"));
        infos.add(new DriverInfo("c", "oracle.jdbc.driver.OracleDriver"));
        infos.add(new DriverInfo("d", "com.ibm.db2.jcc.DB2Driver"));
        infos.add(new DriverInfo("e", "org.apache.hive.jdbc.HiveDriver"));
        infos.add(new DriverInfo("f", "com.vertica.jdbc.Driver"));
        infos.add(new DriverInfo("g", "com.pivotal.jdbc.GreenplumDriver"));
        infos.add(new DriverInfo("h", "org.postgresql.Driver"));
        infos.add(new DriverInfo("i", "org.apache.derby.jdbc.ClientDriver"));
        infos.add(new DriverInfo("j", "com.kingbase.Driver"));
        infos.add(new DriverInfo("k", "com.gbase.jdbc.Driver"));
        infos.add(new DriverInfo("m", "com.informix.jdbc.IfxDriver"));
        infos.add(new DriverInfo("n", "com.gbasedbt.jdbc.IfxDriver"));
        infos.add(new DriverInfo("o", "com.facebook.presto.jdbc.PrestoDriver"));
        infos.add(new DriverInfo("p", "com.sap.db.jdbc.Driver"));
        infos.add(new DriverInfo("q", "com.sybase.jdbc4.jdbc.SybDriver"));
        infos.add(new DriverInfo("r", "com.teradata.jdbc.TeraDriver"));
        infos.add(new DriverInfo("s", "com.cloudera.impala.jdbc41.Driver"));
        infos.add(new DriverInfo("t", "org.apache.kylin.jdbc.Driver"));
        infos.add(new DriverInfo("w", "org.apache.phoenix.jdbc.PhoenixDriver"));
        infos.add(new DriverInfo("x", "com.amazon.redshift.jdbc41.Driver"));
        infos.add(new DriverInfo("y", "com.intersys.jdbc.CacheDriver"));

        System.out.println("欢迎使用测试连接小工具:");
        System.out.println("按任意键继续");
        reader.readLine();
        System.out.println("支持数据库种类如下:");
        Iterator<DriverInfo> infoIterator = infos.iterator();
        while(infoIterator.hasNext()) {
            DriverInfo info = infoIterator.next();
            System.out.println(info);
        }

        System.out.println("请选择数据库驱动代号,比如mysql,请输入a,如果列表中不存在,请输入z:");
        String code = reader.readLine();
        // A code missing from the map, or null at end of input, gives null and switches to the
        // manual prompt.
        driver = driverMap.get(code);
        if(driver == null) {
            System.out.println("请手动输入数据库驱动类型:");
            driver = reader.readLine();
            while (driver == null || driver.equals("")) {
                System.out.println("请手动输入数据库驱动类型:");
                driver = reader.readLine();
            }
        }

        System.out.println("请输入数据库url:");
        url = reader.readLine();
        while(url == null || url.equals("")) {
            System.out.println("请输入数据库url:");
            url = reader.readLine();
        }


        System.out.println("请输入数据库用户名:");
        // User name and password are not checked, so an empty line is passed to the driver as an
        // empty string.
        userName = reader.readLine();

        System.out.println("请输入数据库密码:");
        password = reader.readLine();

        // Loads the driver class so it can register itself with DriverManager. A wrong manual
        // class name throws ClassNotFoundException, which leaves testConnection and main.
        Class.forName(driver);

        String command = null;
        // Repeats until "4" is entered or input ends. Either returns to main, which can start
        // again with new database details. Unknown codes just show the menu again. Errors from
        // any option are printed and the menu returns.
        do {
            System.out.println("请选择测试功能代码,如建立连接,sql查询和取数耗时,请输入1;Kerberos认证请输入2;列出表信息请输入3;数据库信息更换,请输入4:");
            command = reader.readLine();
            // Option 3's connection, closed in finally even when listing the tables fails.
            Connection connection = null;
            try {
                if ("1".equals(command)) {
                    // databaseTest opens and closes its own connection, so each run measures a
                    // fresh connect time.
                    databaseTest(reader, url, userName, password);
                }
                if ("2".equals(command)) {
                    System.out.println("请输入principal:");
                    String principal = reader.readLine();
                    System.out.println("请输入keyPath:");
                    String keyPath = reader.readLine();
                    // Authentication runs before databaseTest so that its connection is opened
                    // after the Kerberos step.
                    KerberosAuths.authenticate(principal, keyPath);
                    databaseTest(reader, url, userName, password);
                }

                if ("3".equals(command)) {
                    connection = DriverManager.getConnection(url, userName, password);
                    System.out.println("请输入schema,没有schema直接换行跳过：");
                    String schema = reader.readLine();
                    // An empty line skips the schema: like ended input (null), it does not narrow
                    // the search.
                    if ("".equals(schema)) {
                        schema = null;
                    }
                    DatabaseMetaData databaseMetaData = connection.getMetaData();
                    // Only plain tables are listed; views and other table types are excluded.
                    String[] tableTypeArray = new String[]{"TABLE"};
                    ResultSet result = null;
                    try {
                        // A null catalog does not narrow the search; "" would match only tables
                        // without one.
                        result = databaseMetaData.getTables(null, schema, "%", tableTypeArray);
                    } catch (SQLException sqlEx) {
                        sqlEx.printStackTrace();
                        // A second failure here is not caught locally and ends in the outer catch,
                        // which prints it.
                        result = databaseMetaData.getTables(null, schema, "%", tableTypeArray);
                    }

                    while (result.next()) {
                        // Columns 2, 3 and 4 of the getTables result are TABLE_SCHEM, TABLE_NAME
                        // and TABLE_TYPE in the JDBC metadata layout.
                        String sqlSchema = result.getString(2);
                        String tableName = result.getString(3);
                        String type = result.getString(4);
                        System.out.println("sqlSchema:" + sqlSchema + " tableName:" + tableName + " type:" + type);
                    }
                    result.close();
                    // The finally block closes the connection again; closing an already closed
                    // JDBC connection has no effect.
                    connection.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Closing the connection also closes its result set.
                try {
                    if(connection != null) connection.close();
                } catch (Exception e) {

                }
            }
        } while(command != null && !"4".equals(command));
    }

    /**
     * Times three stages separately and prints each one. Any failure is printed and the method
     * returns normally, so the menu loop in testConnection continues.
     */
    private static void databaseTest(BufferedReader reader, String url, String userName, String password) {
        long start = System.currentTimeMillis();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            // The first timing covers only obtaining the connection.
            connection = DriverManager.getConnection(url, userName, password);
            System.out.println("获取连接耗时: " + (System.currentTimeMillis() - start) + " ms");
            System.out.println("请输入要查询的sql语句:");
            String sql = reader.readLine();
            while(sql == null || "".equals(sql)) {
                System.out.println("请输入要查询的sql语句:");
                sql = reader.readLine();
            }

            statement = connection.createStatement();
            // start is reset so this figure covers executeQuery alone, not the wait for the SQL to
            // be typed.
            start = System.currentTimeMillis();
            resultSet = statement.executeQuery(sql);
            System.out.println("sql查询耗时: " + (System.currentTimeMillis() - start) + " ms");

            System.out.println("请输入原始编码：");
            String original = reader.readLine();
            System.out.println("请输入转换编码：");
            String transfer = reader.readLine();

            // Reset after the encoding prompts so user typing is not counted. The figure covers
            // fetching and printing every row, including console output time.
            start = System.currentTimeMillis();
            int column = resultSet.getMetaData().getColumnCount();

            int rowCount = 0;
            while (resultSet.next()) {
                // JDBC column indexes start at 1, hence i + 1.
                for (int i = 0; i < column; i++) {
                    Object object = resultSet.getObject(i + 1);
                    if (object instanceof String) {
                        // Conversion happens only when both charset names are non-blank.
                        // Otherwise, and for non-String values, the value is printed as is, and a
                        // SQL NULL prints as "null".
                        if (original == null || original.trim().equals("")
                                || transfer == null || transfer.trim().equals("")) {
                            System.out.print(object);
                        } else {
                            // Re-encodes the text with one charset and decodes the bytes with the
                            // other. Example: original ISO-8859-1 and transfer UTF-8 turn each
                            // char into one byte, so a pair of chars that held the two UTF-8 bytes
                            // of one character becomes that single character. An unknown charset
                            // name throws, stopping output partway through the table.
                            byte[] bytes = ((String) object).getBytes(original);
                            System.out.print(new String(bytes, transfer));
                        }
                    } else {
                        System.out.print(object);
                    }
                    System.out.print(" |");
                }

                System.out.println();
                rowCount++;
            }
            // Rows printed before a failure are not totalled, because the exception skips these
            // lines.
            System.out.println("sql取数耗时: " + (System.currentTimeMillis() - start) + " ms");
            System.out.println("sql取数行数: " + rowCount + " 行");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Resources are closed in reverse order of opening, each in its own try, so a failure
            // closing one does not stop the others from closing.
            try {
                if( resultSet != null) resultSet.close();
            } catch (Exception e) {

            }

            try {
                if(statement != null) statement.close();
            } catch (Exception e) {

            }

            try {
                if(connection != null) connection.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Code and driver class pair used only to print the supported-driver menu, for example
     * "a--com.mysql.jdbc.Driver".
     */
    private static class DriverInfo {

        private String code;

        private String driver;

        public DriverInfo(String code, String driver) {
            this.code = code;
            this.driver = driver;
        }

        @Override
        public String toString() {
            return code + "--" + driver;
        }
    }
}
