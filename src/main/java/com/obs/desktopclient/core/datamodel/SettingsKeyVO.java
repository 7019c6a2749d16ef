/*
 * Identifies one set of preferences by service id, data type and principal id, with value-based
 * equals and hashCode so instances can act as map keys; the download listener builds one with a
 * null data type to look up download settings.
 */
package com.obs.desktopclient.core.datamodel;

/**
 * VO class that represents the identifier of a set of preferences for a specific service.
 *
 */

public class SettingsKeyVO {

	/**
	 * Expected to be non-null, because equals and hashCode call methods on it without a null
	 * check; the other two fields may be null.
	 */
	private String _serviceId;
	private String _dataType;
	private String _principalId;
	
	/**
	 * Empty constructor.
	 */
	public SettingsKeyVO(){		
	}
	
	/**
	 * Parameterized constructor.
	 * @param serviceId
	 * @param dataType
	 * @param principalId
	 */
	public SettingsKeyVO(String serviceId, String dataType, String principalId){
		_serviceId = serviceId;
		_dataType = dataType;
		_principalId = principalId;
	}

	public String getServiceId() {
		return _serviceId;
	}

	public void setServiceId(String serviceId) {
		_serviceId = serviceId;
	}

	public String getDataType() {
		return _dataType;
	}

	public void setDataType(String dataType) {
		_dataType = dataType;
	}

	public String getPrincipalId() {
		return _principalId;
	}

	public void setPrincipalId(String principalId) {
		_principalId = principalId;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SettingsKeyVO that = (SettingsKeyVO) o;

		// A null data type or principal id matches only another null, so a key with a null data
		// type never equals one that has a data type set.
		if (_dataType != null ? !_dataType.equals(that._dataType) : that._dataType != null) return false;
		if (_principalId != null ? !_principalId.equals(that._principalId) : that._principalId != null) return false;
		
		return _serviceId.equals(that._serviceId);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses the same three fields as equals, so equal keys always hash alike.
		int result = _serviceId.hashCode();
		result = 31 * result + (_dataType != null ? _dataType.hashCode() : 0);
		result = 31 * result + (_principalId != null ? _principalId.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SettingsKeyVO{");
		builder.append("_serviceId='").append(_serviceId).append('\'');
		builder.append(", _dataType='").append(_dataType).append('\'');
		builder.append(", _principalId='").append(_principalId).append('\'');
		builder.append('}');
		return builder.toString();
	}
}
