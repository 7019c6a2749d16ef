/*
 * Stand-in for the installer runtime's update descriptor reader (not served by any registry). It
 * reads the descriptor file the caller gives: an XML document whose "entry" elements carry the
 * attributes targetMediaFileId, newVersion, updatableVersionMin and updatableVersionMax.
 */
package com.install4j.runtime.installer.config.update;

import com.install4j.api.update.UpdateDescriptorEntry;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class UpdateDescriptorImpl {
    private UpdateDescriptorEntry[] _entries;

    /** The base URL is where the installers of the entries would be fetched from; reading needs only the file. */
    public void read(File file, URL baseUrl) throws IOException {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("entry");
            UpdateDescriptorEntry[] entries = new UpdateDescriptorEntry[nodes.getLength()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new UpdateDescriptorEntry((Element) nodes.item(i));
            }
            _entries = entries;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid update descriptor " + file + ": " + e.getMessage(), e);
        }
    }

    /** Null until a descriptor has been read. */
    public UpdateDescriptorEntry[] getEntries() {
        return _entries;
    }
}
