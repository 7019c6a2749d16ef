/*
 * Holds a user's identity and company fields, converts them to and from a Map, and builds a
 * combined display name. Keys come from a static table of 15 Strings that two decodeKeys calls
 * fill once at class initialization. toMap, populateFromMap and getDisplayName all index into that
 * table.
 */
package com.obs.desktopclient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserInfo implements Serializable {

	private String _principalId;

	private String _userName;

	private String _firstName;

	private String _lastName;

	private String _companyId;

	private String _companyCode;

	private String _companyName;
	
	public UserInfo(){}
	
	/**
	 * Delegates to populateFromMap, so the map must be non-null and every value read must be a
	 * String or null, or a ClassCastException is thrown.
	 */
	public UserInfo(Map map) {
		
		populateFromMap(map);
	}

	/**
	 * getPrincipalId.
	 * @return String
	 */
	public String getPrincipalId() {
		return _principalId;
	}

	/**
	 * setPrincipalId.
	 * @param principalId String
	 */
	public void setPrincipalId(String principalId) {
		_principalId = principalId;
	}
	
	/**
	 * getUserName.
	 * @return String
	 */
	public String getUserName() {
		return _userName;
	}

	/**
	 * setUserName.
	 * @param userName String
	 */
	public void setUserName(String userName) {
		_userName = userName;
	}

	/**
	 * getFirstName.
	 * @return String
	 */
	public String getFirstName() {
		return _firstName;
	}

	/**
	 * setFirstName.
	 * @param firstName String
	 */
	public void setFirstName(String firstName) {
		_firstName = firstName;
	}

	/**
	 * getLastName.
	 * @return String
	 */
	public String getLastName() {
		return _lastName;
	}

	/**
	 * setLastName.
	 * @param lastName String
	 */
	public void setLastName(String lastName) {
		_lastName = lastName;
	}

	/**
	 * getCompanyId.
	 * @return String
	 */
	public String getCompanyId() {
		return _companyId;
	}

	/**
	 * setCompanyId.
	 * @param companyId String
	 */
	public void setCompanyId(String companyId) {
		_companyId = companyId;
	}

	/**
	 * getCompanyCode.
	 * @return String
	 */
	public String getCompanyCode() {
		return _companyCode;
	}

	/**
	 * setCompanyCode.
	 * @param companyCode String
	 */
	public void setCompanyCode(String companyCode) {
		_companyCode = companyCode;
	}

	/**
	 * getCompanyName.
	 * @return String
	 */
	public String getCompanyName() {
		return _companyName;
	}

	/**
	 * setCompanyName.
	 * @param companyName String
	 */
	public void setCompanyName(String companyName) {
		_companyName = companyName;
	}

	public String getDisplayName() {
		// String concatenation renders null fields as "null", so an unset first name gives a name
		// starting with "null "; keys[13] is placed between the last name and the company name.
		return _firstName + " " + _lastName + keys[13] + _companyName + "";
	}


	/**
	 * Builds a new HashMap on each call with seven entries, each field's key chosen by its own
	 * index; null fields are stored as null values, which HashMap permits.
	 */
	public Map toMap() {
		Map map = new HashMap();
		
		map.put(keys[12], _principalId);
		map.put(keys[14], _userName);
		map.put(keys[11], _firstName);
		map.put(keys[0], _lastName);
		map.put(keys[4], _companyId);
		map.put(keys[5], _companyCode);
		map.put(keys[10], _companyName);
		
		return map;
	}
	
	
	/**
	 * Overwrites all seven fields; a key absent from the map leaves its field null rather than
	 * keeping the previous value.
	 */
	public void populateFromMap(Map map) {
		
		_principalId = (String)map.get(keys[8]);
		_userName = (String)map.get(keys[1]);
		_firstName = (String)map.get(keys[9]);
		_lastName = (String)map.get(keys[7]);
		_companyId = (String)map.get(keys[3]);
		_companyCode = (String)map.get(keys[2]);
		_companyName = (String)map.get(keys[6]);

		
	}
	
	private static final String[] keys;

	/**
	 * Must stay declared above the static block, since static initializers run in textual order
	 * and decodeKeys reads MASK.
	 */
	private static final int[] MASK = {102, 2, 80, 23, 73, 40, 51};

	static {
		String[] decoded = new String[15];
		// The second call starts at the index the first returned; both together may write no more
		// than 15 entries, or array indexing throws during class initialization.
		int count = decodeKeys("", 8, 121, decoded, 0);
		decodeKeys("", 2, 109, decoded, count);
		keys = decoded;
	}

	/**
	 * Unpacks length-prefixed, XOR-masked strings into the target array.
	 * @return index after the last string written
	 */
	private static int decodeKeys(String packed, int firstLength, int seed, String[] target, int index) {
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = packed.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// Each character is XORed with seed ^ MASK[i % 7]; with seed 121 the first
				// character uses 121 ^ 102 = 31, and the eighth reuses that value.
				chars[i] = (char) (chars[i] ^ (seed ^ MASK[i % 7]));
			}
			// Interning makes each resulting key the same instance as any equal interned String,
			// including equal literals.
			target[index++] = new String(chars).intern();
			position += length;
			// The loop exits only after a whole string has been consumed and the position has
			// reached the end, and it returns the next free index for the caller.
			if (position >= packed.length()) {
				return index;
			}
			// The character that follows a string gives, by its code value, the length of the next
			// string.
			length = packed.charAt(position);
			position++;
		}
	}
}
