/*
 * Stand-in for the installer runtime's com.install4j.api.update.UpdateDescriptorEntry (not served by
 * any registry): one entry of an update descriptor, as read by UpdateDescriptorImpl. An attribute
 * that the entry does not give reads as an empty string.
 */
package com.install4j.api.update;

import org.w3c.dom.Element;

public class UpdateDescriptorEntry {
    private final Element _element;

    public UpdateDescriptorEntry(Element element) {
        _element = element;
    }

    public String getTargetMediaFileId() {
        return _element.getAttribute("targetMediaFileId");
    }

    public String getNewVersion() {
        return _element.getAttribute("newVersion");
    }

    public String getUpdatableVersionMin() {
        return _element.getAttribute("updatableVersionMin");
    }

    public String getUpdatableVersionMax() {
        return _element.getAttribute("updatableVersionMax");
    }
}
