/*
 * Registers a seven-column table named "test" through the DatabaseManager, inserts one row into it
 * and logs every row read back. Each of the three steps opens and closes its own resources and
 * catches and logs its own exception, so a failure in one step does not stop the later steps from
 * running.
 */
package com.obs.desktopclient.core.database;

import com.obs.utils.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Exercises the database manager by creating a test table, inserting a row and
 * logging its contents.
 * 
 */

public class TestDatabaseManager {
    private static Logger LOG = new Logger(TestDatabaseManager.class.getName());

    public void init(DatabaseManager manager) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Column[] columns = new Column[] {
                    new Column("c_sequence", Column.Type.Identity, true, true, null),
                    new Column("c_string", Column.Type.String),
                    new Column("c_bool", Column.Type.Boolean),
                    new Column("c_decimal", Column.Type.Decimal),
                    new Column("c_integer", Column.Type.Integer),
                    new Column("c_long", Column.Type.Long),
                    new Column("c_timestamp", Column.Type.Timestamp) };
            // Creates the table when missing; otherwise keeps it and its rows, adding or dropping
            // columns to match this list.
            manager.registerTable("test", columns);
        } catch (Exception e) {
            LOG.error("Error in something: " + e.getMessage(), e);
        } finally {
            // All three locals are still null here, because registerTable manages its own
            // connection, and cleanup skips null arguments.
            DatabaseManager.cleanup(rs, pstmt, conn, LOG);
        }
        try {
            conn = manager.getConnection();

            // c_sequence is left out because its Identity type makes the database generate the
            // value, starting at 1 and rising by 1.
            pstmt = conn
                    .prepareStatement("INSERT INTO test (c_string, c_bool, c_decimal, c_integer, c_long, c_timestamp) VALUES (?,?,?,?,?,?)");
            pstmt.setString(1, "");
            // c_bool is stored as a smallint, the column type behind Column.Type.Boolean.
            pstmt.setBoolean(2, false);
            pstmt.setDouble(3, 0.017);
            pstmt.setInt(4, 37);
            pstmt.setLong(5, System.currentTimeMillis());
            pstmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            pstmt.executeUpdate();

        } catch (Exception e) {
            LOG.error("Error in something: " + e.getMessage(), e);
        } finally {
            DatabaseManager.cleanup(pstmt, conn, LOG);
        }

        // Rows inserted on earlier runs remain, so this logs one row per run so far.
        try {
            conn = manager.getConnection();
            pstmt = conn.prepareStatement("SELECT * FROM test");
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int seq = rs.getInt("c_sequence");
                String s = rs.getString("c_string");
                boolean b = rs.getBoolean("c_bool");
                double d = rs.getDouble("c_decimal");
                int i = rs.getInt("c_integer");
                long l = rs.getLong("c_long");
                Timestamp t = rs.getTimestamp("c_timestamp");

                LOG.info("SEQ=" + seq + ", S=" + s + ", B=" + b + ", D=" + d + ", I=" + i + ", L=" + l + ", T=" + t);
            }
        } catch (Exception e) {
            LOG.error("Error in something: " + e.getMessage(), e);
        } finally {
            DatabaseManager.cleanup(rs, pstmt, conn, LOG);
        }

    }

}
