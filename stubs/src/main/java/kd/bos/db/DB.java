// Stand-in for the platform's DB: hands SQL as given, with its parameters, to a MariaDB server over
// JDBC. The setting "kd.db.url" (system property, or environment variable KD_DB_URL) names server,
// database, user and password; it defaults to a server on this machine. On the first connection
// the project's table schema (db/schema.sql on the class path) is applied, as the platform creates
// the tables of its applications.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    public static final String DEFAULT_URL = "jdbc:mariadb://localhost:3306/srm?user=srm&password=srm";
    private static boolean schemaApplied;

    public static String url() {
        String url = System.getProperty("kd.db.url", System.getenv("KD_DB_URL"));
        return url == null || url.isBlank() ? DEFAULT_URL : url;
    }

    private static synchronized Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(url());
        if (!schemaApplied) {
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/schema.sql"); Statement st = connection.createStatement()) {
                if (in != null) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                }
            } catch (IOException e) {
                throw new SQLException("cannot read db/schema.sql", e);
            }
            schemaApplied = true;
        }
        return connection;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(); PreparedStatement st = prepare(connection, sql, params); ResultSet rs = st.executeQuery()) {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(); PreparedStatement st = prepare(connection, sql, params)) {
            return st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connect(); PreparedStatement st = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    st.setObject(i + 1, params[i]);
                }
                st.addBatch();
            }
            return st.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement st = connection.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
        }
        return st;
    }
}
