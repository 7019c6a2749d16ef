/*
 * Checks DownloadManager.renameTo with its third argument true: a spooled zip is unpacked into the
 * target directory and then deleted. An entry whose path leaves the target must raise IOException,
 * write nothing outside, and leave the zip in place.
 */
package com.obs.desktopclient.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obs.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadManagerTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Arguments come in name and text pairs, so ("a.txt", "x", "b/c.txt", "y") gives two entries;
     * an odd count fails at namesAndTexts[i + 1].
     */
    private File spooledZip(String... namesAndTexts) throws IOException {
        File zip = new File(_tmp.newFolder("spool", "in"), "f.tmp");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        out.close();
        return zip;
    }

    @Test
    public void compressedArchiveIsExtractedAndTheSpooledZipRemoved() throws Exception {
        File zip = spooledZip("report.txt", "hello", "sub/data.csv", "1;2");
        File target = new File(_tmp.getRoot(), "received");

        // The target does not exist yet, and sub/data.csv also requires its subdirectory to be
        // created.
        DownloadManager.renameTo(zip, target, true);

        assertEquals("hello", FileUtils.readFileAsString(new File(target, "report.txt")));
        assertEquals("1;2", FileUtils.readFileAsString(new File(target, "sub/data.csv")));
        assertFalse(zip.exists());
    }

    @Test
    public void archiveEntryLeavingTheTargetIsRefused() throws Exception {
        // "../outside.txt" resolves to the temporary root, next to "received", which is the file
        // checked at the end.
        File zip = spooledZip("../outside.txt", "x");

        try {
            DownloadManager.renameTo(zip, new File(_tmp.getRoot(), "received"), true);
            fail("entry outside the target was extracted");
        } catch (IOException expected) {
        }
        assertFalse(new File(_tmp.getRoot(), "outside.txt").exists());
        // On refusal the spooled zip is kept.
        assertTrue(zip.exists());
    }
}
