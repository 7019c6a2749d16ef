/*
 * Collects optional filters for AuditDAO.searchAuditEvents. Type and direction default to -1 and
 * the since bound defaults to 0, values the DAO treats as no filter. Each string field is added as
 * a clause only when StringUtils.checkNull rejects it.
 */
package com.obs.desktopclient.core.audit;

public class AuditSearch {

    /**
     * -1 means any type; 0, 1 and 2 select INFO, WARN and ERROR.
     */
    private int _type = -1;
    /**
     * Epoch milliseconds; matching events must be strictly later, and 0 disables the bound.
     */
    private long _sinceMilliseconds;
    private String _service;
    private String _dataType;
    private String _details;
    private String _fileName;
    private String _principalId;
    /**
     * -1 means either direction; 0 selects send and 1 selects receive.
     */
    private int _direction = -1;

    public int getType() {
        return _type;
    }

    public void setType(final int type) {
        _type = type;
    }

    public long getSinceMilliseconds() {
        return _sinceMilliseconds;
    }

    public void setSinceMilliseconds(final long sinceMilliseconds) {
        _sinceMilliseconds = sinceMilliseconds;
    }

    public String getService() {
        return _service;
    }

    public void setService(final String service) {
        _service = service;
    }

    public String getDataType() {
        return _dataType;
    }

    public void setDataType(final String dataType) {
        _dataType = dataType;
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(final String fileName) {
        _fileName = fileName;
    }

    public String getDetails() {
        return _details;
    }

    public void setDetails(final String details) {
        _details = details;
    }

    public String getPrincipalId() {
        return _principalId;
    }

    public void setPrincipalId(final String principalId) {
        _principalId = principalId;
    }

    public int getDirection() {
        return _direction;
    }

    public void setDirection(final int direction) {
        _direction = direction;
    }

    /**
     * Prints raw field values, so null strings appear as "null", unlike AuditEvent's toString.
     */
    public String toString() {
        return "AuditSearch{" +
                "_type=" + _type +
                ", _sinceMilliseconds=" + _sinceMilliseconds +
                ", _service='" + _service + '\'' +
                ", _dataType='" + _dataType + '\'' +
                ", _details='" + _details + '\'' +
                ", _fileName='" + _fileName + '\'' +
                ", _principalId='" + _principalId + '\'' +
                ", _direction=" + _direction +
                '}';
    }
}
