/*
 * Stand-in for the token client library's token configuration (not served by any registry): the
 * domains of one token, kept in a token file encrypted with AES-GCM under a key derived from the
 * caller's passphrase. A missing or empty file is a new token with no domain.
 */
package com.wikidsystems.client;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class TokenConfig {
    private static final int IV_LENGTH = 12;

    private final Map<String, WiKIDDomain> _domains = new LinkedHashMap<String, WiKIDDomain>();

    static TokenConfig load(String path, String passphrase) throws IOException {
        TokenConfig config = new TokenConfig();
        Path file = Paths.get(path);
        if (!Files.exists(file) || Files.size(file) == 0) {
            return config;
        }
        byte[] data = Files.readAllBytes(file);
        Properties props = new Properties();
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, passphrase, Arrays.copyOf(data, IV_LENGTH))
                    .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            props.load(new StringReader(new String(plain, StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Cannot read token file " + path + ": " + e, e);
        }
        Base64.Decoder base64 = Base64.getDecoder();
        for (String code : props.getProperty("domains", "").split(",")) {
            if (code.length() == 0) {
                continue;
            }
            WiKIDDomain domain = new WiKIDDomain(code, Long.parseLong(props.getProperty(code + ".deviceID")),
                    Integer.parseInt(props.getProperty(code + ".minPIN")),
                    Integer.parseInt(props.getProperty(code + ".pinLifetime")));
            if (props.getProperty(code + ".offlineKey") != null) {
                domain._offlineKey = base64.decode(props.getProperty(code + ".offlineKey"));
                domain._pinDigest = base64.decode(props.getProperty(code + ".pinDigest"));
            }
            config._domains.put(code, domain);
        }
        return config;
    }

    public WiKIDDomain getDomainByCode(String serverCode) {
        return _domains.get(serverCode);
    }

    void addDomain(WiKIDDomain domain) {
        _domains.put(domain.getServerCode(), domain);
    }

    public void save(String path, String passphrase) throws IOException {
        Properties props = new Properties();
        Base64.Encoder base64 = Base64.getEncoder();
        props.setProperty("domains", String.join(",", _domains.keySet()));
        for (WiKIDDomain d : _domains.values()) {
            String code = d.getServerCode();
            props.setProperty(code + ".deviceID", Long.toString(d.getDeviceID()));
            props.setProperty(code + ".minPIN", Integer.toString(d.getMinPIN()));
            props.setProperty(code + ".pinLifetime", Integer.toString(d.getPINLifetime()));
            if (d._offlineKey != null) {
                props.setProperty(code + ".offlineKey", base64.encodeToString(d._offlineKey));
                props.setProperty(code + ".pinDigest", base64.encodeToString(d._pinDigest));
            }
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        props.store(text, null);
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        try {
            out.write(cipher(Cipher.ENCRYPT_MODE, passphrase, iv).doFinal(text.toByteArray()));
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot write token file " + path + ": " + e, e);
        }
        Files.write(Paths.get(path), out.toByteArray());
    }

    private static Cipher cipher(int mode, String passphrase, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
