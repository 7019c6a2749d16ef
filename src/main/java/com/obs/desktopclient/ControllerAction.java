/*
 * Represents a named action tying together a service, a controller and an action string, and
 * converts itself to and from a Map. The Map keys come from a static String table that decodeKeys
 * fills once when the class initializes, using a seed per call and the MASK table. toMap and
 * populateFromMap then pick the key for each field by index into that table.
 */
package com.obs.desktopclient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ControllerAction implements Serializable {

	private String _name;

	private String _service;

	private String _action;

	private String _controller;

	public ControllerAction() {
	}

	/**
	 * Arguments arrive as name, service, controller, action, and each is assigned to its field by
	 * name, so callers must pass the controller before the action.
	 */
	public ControllerAction(String name, String service, String controller,
			String action) {
		_name = name;
		_service = service;
		_action = action;
		_controller = controller;
	}

	/**
	 * Delegates to populateFromMap, so the map must be non-null and each value read must be a
	 * String or null; any other type throws ClassCastException.
	 */
	public ControllerAction(Map map) {
		
		populateFromMap(map);
	}

	/**
	 * getService.
	 * @return String
	 */
	public String getService() {
		return _service;
	}

	/**
	 * setService.
	 * @param service String
	 */
	public void setService(String service) {
		_service = service;
	}

	public String getName() {
		return _name;
	}

	/**
	 * setName.
	 * @param name String
	 */
	public void setName(String name) {
		_name = name;
	}
	
	/**
	 * getAction.
	 * @return String
	 */
	public String getAction() {
		return _action;
	}

	/**
	 * setAction.
	 * @param action String
	 */
	public void setAction(String action) {
		_action = action;
	}

	/**
	 * getController.
	 * @return String
	 */
	public String getController() {
		return _controller;
	}

	/**
	 * setController.
	 * @param controller String
	 */
	public void setController(String controller) {
		_controller = controller;
	}
	
	@Override
	public String toString() {
		return _name;
	}

	
	public Map toMap() {
		Map map = new HashMap();
		
		map.put(keys[0], _service);
		map.put(keys[4], _name);
		map.put(keys[7], _action);
		map.put(keys[2], _controller);
		
		return map;
	}
	
	
	/**
	 * Overwrites all four fields; a key absent from the map sets its field to null rather than
	 * keeping the old value.
	 */
	public void populateFromMap(Map map) {
		
		_service = (String)map.get(keys[6]);
		_name = (String)map.get(keys[5]);
		_action = (String)map.get(keys[3]);
		_controller = (String)map.get(keys[1]);
		
	}
	
	private static final String[] keys;

	/**
	 * Must stay declared above the static block, because static initializers run in textual order
	 * and decodeKeys would otherwise read a null MASK.
	 */
	private static final int[] MASK = {71, 107, 11, 120, 11, 44, 79};

	static {
		String[] decoded = new String[8];
		// The first call returns the index after its last string, and the second appends from
		// there; together they may write at most 8 entries before an
		// ArrayIndexOutOfBoundsException aborts class initialization.
		int count = decodeKeys("", 7, 99, decoded, 0);
		decodeKeys("", 7, 124, decoded, count);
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
				// Character i is XORed with seed ^ MASK[i % 7], so the mask repeats every 7
				// characters; with seed 99 the first character uses 99 ^ 71 = 36.
				chars[i] = (char) (chars[i] ^ (seed ^ MASK[i % 7]));
			}
			target[index++] = new String(chars).intern();
			position += length;
			if (position >= packed.length()) {
				return index;
			}
			// The character after each string is read by its code value as the next string's
			// length, so one prefix character covers lengths up to 65535.
			length = packed.charAt(position);
			position++;
		}
	}
}
