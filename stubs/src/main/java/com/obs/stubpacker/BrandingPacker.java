/* Stand-in for the bank's branding packaging tool, which is not here: packs the branding folder
   into BRANDING.zip in the format ZipBrandingManager reads. */
package com.obs.stubpacker;

import com.obs.desktopclient.utils.AESGCMUtils;
import com.obs.utils.ByteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Usage: BrandingPacker &lt;branding folder&gt; &lt;BRANDING.zip&gt;. Each file becomes an entry
 * under its path in the folder, scrambled and encrypted with RESOURCE_SEED; the whole archive is
 * encrypted through the JAR_SEED cipher.
 */
public class BrandingPacker {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        File target = new File(args[1]);
        target.getParentFile().mkdirs();
        // closing the cipher stream writes the GCM tag
        try (JarOutputStream jar = new JarOutputStream(new CipherOutputStream(new FileOutputStream(target),
                AESGCMUtils.getCipher(AESGCMUtils.JAR_SEED, Cipher.ENCRYPT_MODE)))) {
            add(jar, folder, "");
        }
    }

    private static void add(JarOutputStream jar, File folder, String prefix) throws Exception {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                add(jar, file, prefix + file.getName() + "/");
                continue;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            ByteUtils.scrambleBytes(data);
            jar.putNextEntry(new JarEntry(prefix + file.getName()));
            jar.write(AESGCMUtils.getCipher(AESGCMUtils.RESOURCE_SEED, Cipher.ENCRYPT_MODE).doFinal(data));
            jar.closeEntry();
        }
    }
}
