/*
 * Stores audit events in the local audit table and reads them back. The constructor registers the
 * table's columns and then deletes rows older than the retention window. As an event listener,
 * handleEvent casts each incoming event to AuditEvent and inserts it. searchAuditEvents turns an
 * AuditSearch into search clauses and returns matching rows ordered by timestamp descending. Each
 * method opens its own connection from the client's database manager and releases it in finally;
 * database errors are logged rather than thrown, so callers see an empty or partial list or a
 * missing row.
 */
package com.obs.desktopclient.core.audit;

import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.database.Column;
import com.obs.desktopclient.core.database.DatabaseManager;
import com.obs.desktopclient.core.database.SearchClause;
import com.obs.desktopclient.core.event.Event;
import com.obs.desktopclient.core.event.EventListener;
import com.obs.utils.Logger;
import com.obs.utils.StringUtils;
import com.obs.utils.XMLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class AuditDAO implements EventListener {

    private DesktopClient _client = null;
    /**
     * Days of audit history kept; older rows are deleted each time an AuditDAO is constructed.
     */
    private static final int RETENTION = 45;

    private static Logger LOG = new Logger(AuditDAO.class.getName());

    public AuditDAO(final DesktopClient client) {
        _client = client;
        try {
            // These column names must match the ones used by writeEvent's INSERT and
            // AuditEvent.populateFromResultSet. A registration failure is only logged, and the
            // purge below still runs.
            _client.getDatabaseManager().registerTable("audit", new Column[]{new Column("type", Column.Type.Integer), new Column("timestamp", Column.Type.Long),
                    new Column("ishandled", Column.Type.Boolean), new Column("service", Column.Type.String), new Column("action", Column.Type.String),
                    new Column("filename", Column.Type.String), new Column("datatype", Column.Type.String), new Column("principalid", Column.Type.String),
                    new Column("direction", Column.Type.Integer), new Column("details", Column.Type.String), new Column("data", Column.Type.String)});
        } catch (Exception e) {
            LOG.error("Error initializing audit table: " + e.getMessage(), e);
        }

        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            // Cutoff is now minus 45 days on the local calendar; for example, constructing at noon
            // on day 100 of the year deletes rows stamped before noon on day 55.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -RETENTION);

            // purge older audit events
            LOG.info("Purging audit events older than " + RETENTION + " days (" + c.getTime() + ")");
            conn = _client.getDatabaseManager().getConnection();
            pstmt = conn.prepareStatement("DELETE FROM audit WHERE timestamp < ?");
            // Timestamps are epoch milliseconds compared with a strict less-than, so a row stamped
            // exactly at the cutoff is kept.
            pstmt.setLong(1, c.getTimeInMillis());
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            // A failed purge does not stop construction; the DAO is still usable for reads and
            // writes.
            LOG.error("Error purging audits");
        } finally {
            DatabaseManager.cleanup(pstmt, conn, LOG);
        }
    }


    /**
     * A null search adds no clauses, so every row in the table is returned.
     */
    public List<AuditEvent> searchAuditEvents(final AuditSearch search) {
        List<AuditEvent> events = new ArrayList<AuditEvent>();

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // connect to db
            conn = _client.getDatabaseManager().getConnection();

            StringBuffer sql = new StringBuffer("SELECT * FROM audit");
            Collection<SearchClause> clauses = new ArrayList<SearchClause>();

            if (search != null) {
                // -1 is the "any" value for type and direction, matching AuditSearch's defaults.
                if (search.getType() != -1) {
                    clauses.add(new SearchClause("type", Types.INTEGER, search.getType(), SearchClause.Comparison.Equals));
                }

                if (search.getDirection() != -1) {
                    clauses.add(new SearchClause("direction", Types.INTEGER, search.getDirection(), SearchClause.Comparison.Equals));
                }

                // Zero, the default, or a negative value sets no lower bound; otherwise only
                // events strictly later than that instant match.
                if (search.getSinceMilliseconds() > 0) {
                    clauses.add(new SearchClause("timestamp", Types.BIGINT, search.getSinceMilliseconds(), SearchClause.Comparison.GreaterThan));
                }

                if (!StringUtils.checkNull(search.getService())) {
                    clauses.add(new SearchClause("service", Types.VARCHAR, search.getService(), SearchClause.Comparison.Equals, true));
                }

                if (!StringUtils.checkNull(search.getDataType())) {
                    clauses.add(new SearchClause("datatype", Types.VARCHAR, search.getDataType(), SearchClause.Comparison.Equals, true));
                }

                if (!StringUtils.checkNull(search.getFileName())) {
                    // File name and details are compared with Like, the other string filters with
                    // Equals; all clauses go together to prepareSearch.
                    clauses.add(new SearchClause("filename", Types.VARCHAR, search.getFileName(), SearchClause.Comparison.Like, false));
                }

                if (!StringUtils.checkNull(search.getDetails())) {
                    clauses.add(new SearchClause("details", Types.VARCHAR, search.getDetails(), SearchClause.Comparison.Like, true));
                }

                if (!StringUtils.checkNull(search.getPrincipalId())) {
                    clauses.add(new SearchClause("principalid", Types.VARCHAR, search.getPrincipalId(), SearchClause.Comparison.Equals, true));
                }
            }

            // prepareSearch builds the final statement from the base SELECT, the clauses and the
            // timestamp DESC ordering, so the newest events come first.
            pstmt = _client.getDatabaseManager().prepareSearch(conn, sql.toString(), clauses,"timestamp DESC");

            rs = pstmt.executeQuery();

            while (rs.next()) {
                // Each row becomes an AuditEvent through its ResultSet constructor. A row whose
                // data column fails to parse ends the loop through the catch below, and the events
                // read so far are still returned.
                events.add(new AuditEvent(rs));
            }
        } catch (Exception ex) {
            LOG.error("Error retrieving all audits: " + ex.getMessage(), ex);
        } finally {
            DatabaseManager.cleanup(rs, pstmt, conn, LOG);
        }

        return events;
    }

    /**
     * The cast is unchecked, so this listener must receive only AuditEvent instances; any other
     * Event throws ClassCastException.
     */
    @Override
    public void handleEvent(final Event event) {
        AuditEvent audit = (AuditEvent)event;

        LOG.info("Audit: " + event.toString());
        writeEvent(audit);
    }

    /**
     * Inserts one row per event. The extra information map is stored as JSON text in the data
     * column, and populateFromResultSet turns it back into a map with jsonToMap.
     */
    private void writeEvent(final AuditEvent audit) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            // connect to db
            conn = _client.getDatabaseManager().getConnection();

            // insert rows
            String sql = "INSERT INTO audit (type, timestamp, ishandled, service, action, filename, datatype, principalid, direction, details, data) " +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            pstmt = conn.prepareStatement(sql);

            pstmt.setInt(1, audit.getType());
            pstmt.setLong(2, audit.getTimestamp());
            pstmt.setBoolean(3, audit.isHandled());
            pstmt.setString(4, audit.getService());
            pstmt.setString(5, audit.getAction());
            pstmt.setString(6, audit.getFileName());
            pstmt.setString(7, audit.getDataType());
            pstmt.setString(8, audit.getPrincipalId());
            pstmt.setInt(9, audit.getDirection());
            pstmt.setString(10, audit.getDetails());
            pstmt.setString(11, XMLUtil.mapToJSON(audit.getExtraInformation()));

            // Any failure, including a failed JSON conversion, is logged and the event is not
            // stored.
            pstmt.executeUpdate();
        } catch (Exception ex) {
            LOG.error("Error inserting  audits: " + ex.getMessage(), ex);
        } finally {
            DatabaseManager.cleanup(pstmt, conn, LOG);
        }
    }
}
