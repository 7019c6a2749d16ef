/*
 * Describes one web service entry by its name, service, controller and action. It converts to and
 * from a plain Map keyed "service", "name", "action" and "controller", so it can travel as untyped
 * data. toMap and populateFromMap use the same four keys, so an instance rebuilt from its own map
 * ends up with equal field values.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DesktopWebService implements Serializable {

    private String _name;
    private String _service;
    private String _action;
    private String _controller;

    public DesktopWebService() {
    }

    /**
     * Arguments come as name, service, controller, action, so controller is third and action
     * fourth.
     */
    public DesktopWebService(String name, String service, String controller, String action) {
        _name = name;
        _service = service;
        _action = action;
        _controller = controller;
    }

    /**
     * Delegates to populateFromMap, so a null map throws NullPointerException.
     */
    public DesktopWebService(Map data) {
        populateFromMap(data);
    }

    public String getService() {
        return _service;
    }

    public void setService(String service) {
        _service = service;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getAction() {
        return _action;
    }

    public void setAction(String action) {
        _action = action;
    }

    public String getController() {
        return _controller;
    }

    public void setController(String controller) {
        _controller = controller;
    }

    @Override
    public String toString() {
        // Returns the name alone, so the result is null when no name was set.
        return _name;
    }

    public Map toMap() {
        Map data = new HashMap();
        data.put("service", _service);
        data.put("name", _name);
        data.put("action", _action);
        data.put("controller", _controller);
        return data;
    }

    /**
     * Every field is overwritten, and a missing key sets its field to null. A non-String value
     * under any key throws ClassCastException.
     */
    public void populateFromMap(Map data) {
        _service = (String) data.get("service");
        _name = (String) data.get("name");
        _action = (String) data.get("action");
        _controller = (String) data.get("controller");
    }
}
