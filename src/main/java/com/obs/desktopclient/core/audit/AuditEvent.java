/*
 * Holds one audit record, used both as an event published to listeners and as a row of the audit
 * table. A new instance is stamped with the current time. The ResultSet constructor then
 * overwrites every field from a row, including the extra information map parsed from its JSON
 * column. Type uses the INFO, WARN and ERROR codes and direction uses the send and receive codes;
 * a string-keyed map of extra information travels alongside the fixed fields.
 */
package com.obs.desktopclient.core.audit;

import com.obs.desktopclient.core.event.Event;
import com.obs.utils.StringUtils;
import com.obs.utils.XMLUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AuditEvent implements Event {

    public static final String SYSTEM_SERVICE = "SYSTEM";
    public static final String TEST_SERVICE = "TEST";
    /**
     * getEventType returns this for every instance.
     */
    public static final String EVENT_TYPE = "AuditEvent";

    /**
     * Severity codes stored in the type column; getTypeAsString maps them to names.
     */
    public static final int INFO = 0;
    public static final int WARN = 1;
    public static final int ERROR = 2;

    /**
     * Direction codes stored in the direction column; AuditSearch uses -1 to mean either
     * direction.
     */
    public static final int SEND_DIRECTION = 0;
    public static final int RECEIVE_DIRECTION = 1;

    private int _type;
    private long _timestamp;
    private String _service;
    private String _action;
    private String _fileName;
    private String _dataType;
    private String _principalId;
    private int _direction;
    private String _details;
    /**
     * A new event counts as handled unless setHandled changes it.
     */
    private boolean _isHandled = true;
    /**
     * Raw map; addExtraInformation puts only strings, and loading from a row replaces the whole
     * map.
     */
    private Map _data = new HashMap();


    public AuditEvent() {
        // Default timestamp is the creation time in epoch milliseconds; setTimestamp or a loaded
        // row replaces it.
        _timestamp = System.currentTimeMillis();
    }

    public AuditEvent(final ResultSet rs) throws IOException, SQLException {
        this();
        populateFromResultSet(rs);
    }

    public String getEventType() {
        return EVENT_TYPE;
    }

    public int getType() {
        return _type;
    }

    public void setType(final int type) {
        _type = type;
    }

    public String getTypeAsString() {
        // Any code other than 0 or 1 reads as ERROR; for example, both 2 and 7 give "ERROR".
        return (_type == 0 ? "INFO" : (_type == 1 ? "WARN" : "ERROR"));
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(final long ts) {
        _timestamp = ts;
    }

    public String getService() {
        return _service;
    }

    public void setService(final String service) {
        _service = service;
    }

    public String getAction() {
        return _action;
    }

    public void setAction(final String action) {
        _action = action;
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(final String fName) {
        _fileName = fName;
    }

    public int getDirection() {
        return _direction;
    }

    public void setDirection(final int direction) {
        _direction = direction;
    }

    public String getPrincipalId() {
        return _principalId;
    }

    public void setPrincipalId(final String pid) {
        _principalId = pid;
    }

    public String getDataType() {
        return _dataType;
    }

    public void setDataType(final String dataType) {
        _dataType = dataType;
    }

    public String getDetails() {
        return _details;
    }

    public void setDetails(final String details) {
        _details = details;
    }

    public boolean isHandled() {
        return _isHandled;
    }

    public void setHandled(final boolean handled) {
        _isHandled = handled;
    }

    /**
     * Returns the live map, not a copy, so the caller's changes affect this event and what
     * writeEvent stores.
     */
    public Map getExtraInformation() {
        return _data;
    }

    public void addExtraInformation(final String key, final String val) {
        _data.put(key, val);
    }

    public String getExtraInformation(final String key) {
        // Casts the stored value to String, so a non-string value placed through the live map
        // throws ClassCastException here.
        return (String)_data.get(key);
    }

    public void populateFromResultSet(final ResultSet rs) throws SQLException, IOException {
        _type = rs.getInt("type");
        _timestamp = rs.getLong("timestamp");
        _service = rs.getString("service");
        _action = rs.getString("action");
        _fileName = rs.getString("filename");
        _dataType = rs.getString("datatype");
        _principalId = rs.getString("principalid");
        _direction = rs.getInt("direction");
        _details = rs.getString("details");
        _isHandled = rs.getBoolean("ishandled");
        _data = XMLUtil.jsonToMap(rs.getString("data"));
    }

    public String toString() {
        // Null strings print as empty and the timestamp as a local Date string; handleEvent logs
        // this form.
        return "{" +
                "type=" + _type +
                ", timestamp=" + new Date(_timestamp).toString() +
                ", service='" + StringUtils.nullStringTo(_service, "") + '\'' +
                ", action='" + StringUtils.nullStringTo(_action, "") + '\'' +
                ", fileName='" + StringUtils.nullStringTo(_fileName, "") + '\'' +
                ", dataType='" + StringUtils.nullStringTo(_dataType, "") + '\'' +
                ", principalId='" + StringUtils.nullStringTo(_principalId, "") + '\'' +
                ", direction=" + _direction +
                ", details='" + StringUtils.nullStringTo(_details, "") + '\'' +
                ", extraInformation=" + (_data != null ? _data : "") +
                '}';
    }

    /**
     * Returns null for blank text or the word null in any case, otherwise the trimmed value; a
     * null argument throws NullPointerException.
     */
    private static String checkNull(final String val) {
        if (val.trim().length() == 0 || "null".equalsIgnoreCase(val)) {
            return null;
        } else {
            return val.trim();
        }
    }
}
