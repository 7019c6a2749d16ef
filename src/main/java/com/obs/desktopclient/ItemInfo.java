/*
 * Plain mutable holder for a menu or action entry. It stores a name, an ActionHandler, enabled and
 * visible flags, and a description. Nothing here checks or acts on these values.
 */
package com.obs.desktopclient;

/** Holds a name, a handler, two flags and a description. */
public class ItemInfo {
    private String name;
    private ActionHandler handler;
    /**
     * Both flags start false. Items built with the no-argument or two-argument constructor are
     * therefore disabled and hidden until the setters change them.
     */
    private boolean enabled = false;
    private boolean visible = false;
    /**
     * Stays null unless the five-argument constructor or setDescription supplies it.
     */
    private String description = null;

    public ItemInfo() {
    }

    public ItemInfo(String name, ActionHandler handler) {
        this.name = name;
        this.handler = handler;
    }

    public ItemInfo(String name, ActionHandler handler, boolean enabled, boolean visible,
            String description) {
        this.name = name;
        this.handler = handler;
        this.enabled = enabled;
        this.visible = visible;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ActionHandler getHandler() {
        return handler;
    }

    public void setHandler(ActionHandler handler) {
        this.handler = handler;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
