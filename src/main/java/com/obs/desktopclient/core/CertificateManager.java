/*
 * Maintains a JKS keystore file, stored as _fileName inside _directory, that serves as both key
 * store and trust store for TLS connections to the desktop client service, and builds an
 * SSLContext from it. Static helpers parse certificates from the embedded PEM bytes, from streams
 * or from keystore resources, and build an encrypted, URL-encoded connection password.
 * setDirectory must be called before initialize, the install, get or reset methods.
 * initializeKeystore loads or creates the file, adds the built-in protocol certificate when it is
 * absent, caches scrambled encoded copies of the protocol and principal certificates, and rebuilds
 * the SSLContext; saveKeystore writes the file and refreshes that context. When asked to, the
 * constructor checks class loaders, jar locations, JVM arguments, classpath and VM vendor, and
 * throws DesktopStartupException with a Blowfish-encrypted, Base64 message on any mismatch.
 */
package com.obs.desktopclient.core;

import com.obs.desktopclient.core.file.AppFileSystem;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.desktopclient.core.update.UpdateManager;
import com.obs.desktopclient.utils.Environment;
import com.obs.desktopclient.utils.WrapperUtils;
import com.obs.utils.ByteUtils;
import com.obs.utils.DigestUtils;
import com.obs.utils.EncryptionUtils;
import com.obs.utils.Logger;
import com.sun.jna.Platform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A maintainer of a system wide keystore (trust store) used by JVM to establish
 * an SSL transport to the desktop client service.
 */
public class CertificateManager
{
    /**
     * Protocol certificate.
     */
    public static final String PROTOCOL_CERTIFICATE = "protocol";
    
    /**
     * Principal certificate.
     */
    public static final String PRINCIPAL_CERTIFICATE = "principal";
    
    /**
     * Credentials format.
     */
    public static final String CREDENTIALS_FORMAT = "{0}#{1}#{2}#{3}";
    
    /**
     * Legacy credentials format.
     */
    public static final String LEGACY_CREDENTIALS_FORMAT = "{0}#{1}#{2}";
    
    /**
     * Certificate bytes.
     */
    public static final byte[] BYTES = new byte[] {
         0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x42, 0x45, 0x47, 0x49, 0x4e, 0x20, 0x43, 0x45, 0x52, 0x54, 0x49,
         0x46, 0x49, 0x43, 0x41, 0x54, 0x45, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x0a, 0x4d, 0x49, 0x49, 0x44,
         0x4e, 0x54, 0x43, 0x43, 0x41, 0x76, 0x4d, 0x43, 0x42, 0x45, 0x52, 0x6b, 0x6f, 0x6a, 0x63, 0x77,
         0x43, 0x77, 0x59, 0x48, 0x4b, 0x6f, 0x5a, 0x49, 0x7a, 0x6a, 0x67, 0x45, 0x41, 0x77, 0x55, 0x41,
         0x4d, 0x48, 0x38, 0x78, 0x43, 0x7a, 0x41, 0x4a, 0x42, 0x67, 0x4e, 0x56, 0x42, 0x41, 0x59, 0x54,
         0x41, 0x6c, 0x56, 0x54, 0x4d, 0x52, 0x41, 0x77, 0x44, 0x67, 0x59, 0x44, 0x56, 0x51, 0x51, 0x49,
         0x45, 0x77, 0x64, 0x48, 0x5a, 0x57, 0x39, 0x79, 0x0a, 0x5a, 0x32, 0x6c, 0x68, 0x4d, 0x52, 0x41,
         0x77, 0x44, 0x67, 0x59, 0x44, 0x56, 0x51, 0x51, 0x48, 0x45, 0x77, 0x64, 0x42, 0x64, 0x47, 0x78,
         0x68, 0x62, 0x6e, 0x52, 0x68, 0x4d, 0x53, 0x45, 0x77, 0x48, 0x77, 0x59, 0x44, 0x56, 0x51, 0x51,
         0x4b, 0x45, 0x78, 0x68, 0x50, 0x62, 0x6d, 0x78, 0x70, 0x62, 0x6d, 0x55, 0x67, 0x51, 0x6d, 0x46,
         0x75, 0x61, 0x32, 0x6c, 0x75, 0x5a, 0x79, 0x42, 0x54, 0x62, 0x32, 0x78, 0x31, 0x64, 0x47, 0x6c,
         0x76, 0x62, 0x6e, 0x4d, 0x78, 0x0a, 0x46, 0x44, 0x41, 0x53, 0x42, 0x67, 0x4e, 0x56, 0x42, 0x41,
         0x73, 0x54, 0x43, 0x30, 0x52, 0x6c, 0x64, 0x6d, 0x56, 0x73, 0x62, 0x33, 0x42, 0x74, 0x5a, 0x57,
         0x35, 0x30, 0x4d, 0x52, 0x4d, 0x77, 0x45, 0x51, 0x59, 0x44, 0x56, 0x51, 0x51, 0x44, 0x45, 0x77,
         0x70, 0x54, 0x59, 0x32, 0x39, 0x30, 0x64, 0x43, 0x42, 0x48, 0x63, 0x6d, 0x46, 0x6d, 0x4d, 0x43,
         0x41, 0x58, 0x44, 0x54, 0x41, 0x32, 0x4d, 0x44, 0x55, 0x78, 0x4d, 0x6a, 0x45, 0x30, 0x4e, 0x54,
         0x59, 0x31, 0x0a, 0x4e, 0x56, 0x6f, 0x59, 0x44, 0x7a, 0x49, 0x78, 0x4d, 0x44, 0x59, 0x77, 0x4e,
         0x44, 0x45, 0x34, 0x4d, 0x54, 0x51, 0x31, 0x4e, 0x6a, 0x55, 0x31, 0x57, 0x6a, 0x42, 0x2f, 0x4d,
         0x51, 0x73, 0x77, 0x43, 0x51, 0x59, 0x44, 0x56, 0x51, 0x51, 0x47, 0x45, 0x77, 0x4a, 0x56, 0x55,
         0x7a, 0x45, 0x51, 0x4d, 0x41, 0x34, 0x47, 0x41, 0x31, 0x55, 0x45, 0x43, 0x42, 0x4d, 0x48, 0x52,
         0x32, 0x56, 0x76, 0x63, 0x6d, 0x64, 0x70, 0x59, 0x54, 0x45, 0x51, 0x4d, 0x41, 0x34, 0x47, 0x0a,
         0x41, 0x31, 0x55, 0x45, 0x42, 0x78, 0x4d, 0x48, 0x51, 0x58, 0x52, 0x73, 0x59, 0x57, 0x35, 0x30,
         0x59, 0x54, 0x45, 0x68, 0x4d, 0x42, 0x38, 0x47, 0x41, 0x31, 0x55, 0x45, 0x43, 0x68, 0x4d, 0x59,
         0x54, 0x32, 0x35, 0x73, 0x61, 0x57, 0x35, 0x6c, 0x49, 0x45, 0x4a, 0x68, 0x62, 0x6d, 0x74, 0x70,
         0x62, 0x6d, 0x63, 0x67, 0x55, 0x32, 0x39, 0x73, 0x64, 0x58, 0x52, 0x70, 0x62, 0x32, 0x35, 0x7a,
         0x4d, 0x52, 0x51, 0x77, 0x45, 0x67, 0x59, 0x44, 0x56, 0x51, 0x51, 0x4c, 0x0a, 0x45, 0x77, 0x74,
         0x45, 0x5a, 0x58, 0x5a, 0x6c, 0x62, 0x47, 0x39, 0x77, 0x62, 0x57, 0x56, 0x75, 0x64, 0x44, 0x45,
         0x54, 0x4d, 0x42, 0x45, 0x47, 0x41, 0x31, 0x55, 0x45, 0x41, 0x78, 0x4d, 0x4b, 0x55, 0x32, 0x4e,
         0x76, 0x64, 0x48, 0x51, 0x67, 0x52, 0x33, 0x4a, 0x68, 0x5a, 0x6a, 0x43, 0x43, 0x41, 0x62, 0x67,
         0x77, 0x67, 0x67, 0x45, 0x73, 0x42, 0x67, 0x63, 0x71, 0x68, 0x6b, 0x6a, 0x4f, 0x4f, 0x41, 0x51,
         0x42, 0x4d, 0x49, 0x49, 0x42, 0x48, 0x77, 0x4b, 0x42, 0x0a, 0x67, 0x51, 0x44, 0x39, 0x66, 0x31,
         0x4f, 0x42, 0x48, 0x58, 0x55, 0x53, 0x4b, 0x56, 0x4c, 0x66, 0x53, 0x70, 0x77, 0x75, 0x37, 0x4f,
         0x54, 0x6e, 0x39, 0x68, 0x47, 0x33, 0x55, 0x6a, 0x7a, 0x76, 0x52, 0x41, 0x44, 0x44, 0x48, 0x6a,
         0x2b, 0x41, 0x74, 0x6c, 0x45, 0x6d, 0x61, 0x55, 0x56, 0x64, 0x51, 0x43, 0x4a, 0x52, 0x2b, 0x31,
         0x6b, 0x39, 0x6a, 0x56, 0x6a, 0x36, 0x76, 0x38, 0x58, 0x31, 0x75, 0x6a, 0x44, 0x32, 0x79, 0x35,
         0x74, 0x56, 0x62, 0x4e, 0x65, 0x42, 0x0a, 0x4f, 0x34, 0x41, 0x64, 0x4e, 0x47, 0x2f, 0x79, 0x5a,
         0x6d, 0x43, 0x33, 0x61, 0x35, 0x6c, 0x51, 0x70, 0x61, 0x53, 0x66, 0x6e, 0x2b, 0x67, 0x45, 0x65,
         0x78, 0x41, 0x69, 0x77, 0x6b, 0x2b, 0x37, 0x71, 0x64, 0x66, 0x2b, 0x74, 0x38, 0x59, 0x62, 0x2b,
         0x44, 0x74, 0x58, 0x35, 0x38, 0x61, 0x6f, 0x70, 0x68, 0x55, 0x50, 0x42, 0x50, 0x75, 0x44, 0x39,
         0x74, 0x50, 0x46, 0x48, 0x73, 0x4d, 0x43, 0x4e, 0x56, 0x51, 0x54, 0x57, 0x68, 0x61, 0x52, 0x4d,
         0x76, 0x5a, 0x31, 0x0a, 0x38, 0x36, 0x34, 0x72, 0x59, 0x64, 0x63, 0x71, 0x37, 0x2f, 0x49, 0x69,
         0x41, 0x78, 0x6d, 0x64, 0x30, 0x55, 0x67, 0x42, 0x78, 0x77, 0x49, 0x56, 0x41, 0x4a, 0x64, 0x67,
         0x55, 0x49, 0x38, 0x56, 0x49, 0x77, 0x76, 0x4d, 0x73, 0x70, 0x4b, 0x35, 0x67, 0x71, 0x4c, 0x72,
         0x68, 0x41, 0x76, 0x77, 0x57, 0x42, 0x7a, 0x31, 0x41, 0x6f, 0x47, 0x42, 0x41, 0x50, 0x66, 0x68,
         0x6f, 0x49, 0x58, 0x57, 0x6d, 0x7a, 0x33, 0x65, 0x79, 0x37, 0x79, 0x72, 0x58, 0x44, 0x61, 0x34,
         0x0a, 0x56, 0x37, 0x6c, 0x35, 0x6c, 0x4b, 0x2b, 0x37, 0x2b, 0x6a, 0x72, 0x71, 0x67, 0x76, 0x6c,
         0x58, 0x54, 0x41, 0x73, 0x39, 0x42, 0x34, 0x4a, 0x6e, 0x55, 0x56, 0x6c, 0x58, 0x6a, 0x72, 0x72,
         0x55, 0x57, 0x55, 0x2f, 0x6d, 0x63, 0x51, 0x63, 0x51, 0x67, 0x59, 0x43, 0x30, 0x53, 0x52, 0x5a,
         0x78, 0x49, 0x2b, 0x68, 0x4d, 0x4b, 0x42, 0x59, 0x54, 0x74, 0x38, 0x38, 0x4a, 0x4d, 0x6f, 0x7a,
         0x49, 0x70, 0x75, 0x45, 0x38, 0x46, 0x6e, 0x71, 0x4c, 0x56, 0x48, 0x79, 0x4e, 0x0a, 0x4b, 0x4f,
         0x43, 0x6a, 0x72, 0x68, 0x34, 0x72, 0x73, 0x36, 0x5a, 0x31, 0x6b, 0x57, 0x36, 0x6a, 0x66, 0x77,
         0x76, 0x36, 0x49, 0x54, 0x56, 0x69, 0x38, 0x66, 0x74, 0x69, 0x65, 0x67, 0x45, 0x6b, 0x4f, 0x38,
         0x79, 0x6b, 0x38, 0x62, 0x36, 0x6f, 0x55, 0x5a, 0x43, 0x4a, 0x71, 0x49, 0x50, 0x66, 0x34, 0x56,
         0x72, 0x6c, 0x6e, 0x77, 0x61, 0x53, 0x69, 0x32, 0x5a, 0x65, 0x67, 0x48, 0x74, 0x56, 0x4a, 0x57,
         0x51, 0x42, 0x54, 0x44, 0x76, 0x2b, 0x7a, 0x30, 0x6b, 0x71, 0x0a, 0x41, 0x34, 0x47, 0x46, 0x41,
         0x41, 0x4b, 0x42, 0x67, 0x51, 0x43, 0x62, 0x5a, 0x4c, 0x64, 0x37, 0x45, 0x6b, 0x67, 0x39, 0x7a,
         0x44, 0x77, 0x52, 0x2f, 0x47, 0x4d, 0x6d, 0x47, 0x41, 0x6c, 0x39, 0x38, 0x47, 0x78, 0x4f, 0x4c,
         0x2f, 0x63, 0x67, 0x66, 0x79, 0x70, 0x6f, 0x59, 0x70, 0x59, 0x69, 0x52, 0x45, 0x75, 0x68, 0x4d,
         0x44, 0x71, 0x61, 0x69, 0x75, 0x71, 0x63, 0x36, 0x6b, 0x51, 0x78, 0x34, 0x75, 0x52, 0x75, 0x4f,
         0x43, 0x39, 0x44, 0x4b, 0x4a, 0x45, 0x38, 0x0a, 0x64, 0x49, 0x62, 0x37, 0x43, 0x6c, 0x51, 0x41,
         0x49, 0x38, 0x6a, 0x58, 0x69, 0x63, 0x4c, 0x6a, 0x42, 0x52, 0x4e, 0x54, 0x68, 0x54, 0x73, 0x42,
         0x2f, 0x44, 0x6b, 0x55, 0x33, 0x55, 0x52, 0x75, 0x77, 0x35, 0x78, 0x66, 0x42, 0x4f, 0x62, 0x2b,
         0x4a, 0x32, 0x55, 0x6f, 0x77, 0x34, 0x75, 0x62, 0x78, 0x50, 0x73, 0x55, 0x6d, 0x62, 0x37, 0x49,
         0x6d, 0x75, 0x35, 0x73, 0x70, 0x56, 0x35, 0x39, 0x45, 0x62, 0x59, 0x34, 0x49, 0x32, 0x4f, 0x4a,
         0x57, 0x72, 0x47, 0x4b, 0x0a, 0x78, 0x61, 0x70, 0x53, 0x4d, 0x49, 0x6d, 0x4a, 0x46, 0x47, 0x48,
         0x71, 0x32, 0x42, 0x63, 0x44, 0x55, 0x2f, 0x75, 0x68, 0x42, 0x53, 0x46, 0x65, 0x42, 0x47, 0x65,
         0x72, 0x2f, 0x44, 0x41, 0x4c, 0x42, 0x67, 0x63, 0x71, 0x68, 0x6b, 0x6a, 0x4f, 0x4f, 0x41, 0x51,
         0x44, 0x42, 0x51, 0x41, 0x44, 0x4c, 0x77, 0x41, 0x77, 0x4c, 0x41, 0x49, 0x55, 0x52, 0x41, 0x4b,
         0x49, 0x45, 0x30, 0x79, 0x4b, 0x6d, 0x50, 0x4f, 0x63, 0x4f, 0x43, 0x4b, 0x30, 0x7a, 0x54, 0x62,
         0x75, 0x0a, 0x75, 0x69, 0x4e, 0x4a, 0x77, 0x4c, 0x6f, 0x43, 0x46, 0x43, 0x68, 0x77, 0x39, 0x65,
         0x52, 0x31, 0x55, 0x75, 0x74, 0x36, 0x61, 0x6a, 0x37, 0x32, 0x62, 0x67, 0x30, 0x65, 0x63, 0x78,
         0x4a, 0x78, 0x73, 0x4c, 0x77, 0x45, 0x0a, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x45, 0x4e, 0x44, 0x20,
         0x43, 0x45, 0x52, 0x54, 0x49, 0x46, 0x49, 0x43, 0x41, 0x54, 0x45, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d,
         0x0a
        };
    
    /**
     * Generate a secure password to use to connect to the desktop client service.
     * 
     * @param serialNumber
     *            a serial number obtained from the client.
     * @param key
     *            a key bytes obtained from the client.
     * @param clientId
     *            the identifier of this client.
     * @return a secure password to use to connect to the desktop client service.
     * @throws IOException
     *             when error.
     */
    public static String generateSecurePassword(BigInteger serialNumber, byte[] key, String clientId)
            throws IOException
    {
        // Prepare credentials.
        String time = String.valueOf(System.currentTimeMillis());
        // The product is a double between zero and roughly Long.MAX_VALUE, so String.valueOf
        // usually gives exponent notation such as "3.7E18" rather than a plain integer. A new
        // SecureRandom is created on every call.
        String random = String.valueOf((Long.MAX_VALUE - System.currentTimeMillis()) * new SecureRandom().nextDouble());
        // time and serial are turned into Strings first so MessageFormat inserts them as they are;
        // a Long argument would be locale-formatted with grouping separators, for example
        // "1,700,000,000,000". A null clientId is written as the text "null". The four
        // '#'-separated fields match CREDENTIALS_FORMAT, not the three-field legacy format.
        String password = MessageFormat.format(CREDENTIALS_FORMAT, time, serialNumber.toString(), random, clientId);
        
        // Encode the password.
        password = URLEncoder.encode(DigestUtils.encodeBase64(EncryptionUtils.encryptString(password, key)));
        
        // The single-argument URLEncoder.encode uses the platform default charset and escapes the
        // Base64 characters '+', '/' and '=', so "ab+c=" becomes "ab%2Bc%3D" and the value can be
        // sent as a URL or form parameter.
        return password;
    }
    
    /**
     * Extract the certificate from the certificate source.
     * 
     * @param source
     *        The certificate source to extract from.
     * @return The certificate or <code>null</code>.
     */
    public static X509Certificate extractCertificate(InputStream source)
    {
        // Remains null whenever parsing fails, so callers must check for null instead of catching
        // an exception.
        X509Certificate protocolCertificate = null;
        
        // Every failure is caught here, including a null source, an unparsable stream, and an
        // empty stream where iterator().next() throws NoSuchElementException.
        try
        {
            // Read the certificate.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // generateCertificates reads every certificate in the stream, but only the first one
            // returned by the iterator is kept.
            Collection certs = cf.generateCertificates(source);
            
            // Cast to x.509 certificate.
            protocolCertificate = (X509Certificate) certs.iterator().next();
        }
        catch (Exception ex)
        {
            // The error is logged and swallowed. The message mentions system resources even when
            // the stream came from somewhere else.
            LOG.error("Error extracting certificate from system resources: " + ex.getMessage(), ex);
        }
        
        // Returns either the first certificate in the stream or null, never an exception.
        return protocolCertificate;
    }
    
    /**
     * Extract the protocol certificate from the application resources.
     * 
     * @return The protocol certificate or <code>null</code>.
     */
    public static X509Certificate extractProtocolCertificate()
    {
        // Each call wraps the embedded PEM bytes in a new stream, so every call parses from the
        // start and returns a new certificate object, with no file or network access.
        return extractCertificate(new ByteArrayInputStream(BYTES));
    }
    
    /**
     * Extract SSL certificates (from a keystore) using keystore resource as a source.
     * 
     * @param resource The keystore resource.
     * @return Map of SSL certificates in a form of alias -> certificate.
     * @throws Exception
     *       A system exception.
     */
    public static Map<String, Certificate> extractSSLCertificates(String resource)
            throws Exception
    {
        // Stays null only if the delegate throws, in which case the exception propagates after the
        // finally block.
        Map<String, Certificate> sslCerts = null;
        
        // Load the resource.
        InputStream certificateSource = CertificateManager.class.getClassLoader().getResourceAsStream(resource);
        
        // getResourceAsStream returns null for a resource that does not exist. A null stream makes
        // KeyStore.load create an empty keystore, so a missing resource gives an empty map rather
        // than an error.
        try
        {
            // Delegates to the stream overload, which does the JKS parsing.
            sslCerts = extractSSLCertificates(certificateSource);
        }
        finally
        {
            // Close the resource.
            if (certificateSource != null)
            {
                // The stream is closed in finally whether parsing succeeded or threw.
                try
                {
                    // A failure to close is ignored because the certificates have already been
                    // read into the map.
                    certificateSource.close();
                }
                catch (Exception ex)
                {
                    // Ignore.
                }
            }
        }
        
        // Map of alias to certificate, possibly empty.
        return sslCerts;
    }
    
    /**
     * Extract SSL certificates (from a keystore) using input stream source as a source.
     *
     * @param certificateSource
     *      The certificate source.
     * @return Map of SSL certificates in a form of alias -> certificate.
     * @throws Exception
     *       A system exception.
     */
    public static Map<String, Certificate> extractSSLCertificates(InputStream certificateSource)
            throws Exception
    {
        // Load the keystore.
        KeyStore ks = KeyStore.getInstance("JKS");
        // The fixed password is used to check the keystore's integrity. load throws IOException
        // when the data is not JKS or the password does not match.
        ks.load(certificateSource, "changeit".toCharArray());
        
        // Extract certificates.
        Map<String, Certificate> certificates = new HashMap<String, Certificate>();
        
        // Lists every alias, whether it is a trusted certificate entry or a key entry.
        Enumeration aliases = ks.aliases();

        // Visits each alias once. A keystore with no entries gives an empty map.
        while (aliases.hasMoreElements())
        {
            // Aliases from a JKS keystore are Strings, so the cast from the raw Enumeration holds.
            String alias = (String) aliases.nextElement();
            
            // For a key entry, getCertificate returns the first certificate of its chain. The
            // HashMap keeps no alias order.
            certificates.put(alias, ks.getCertificate(alias));
        }
        
        // The returned map is independent of the keystore object, which is discarded here.
        return certificates;
    }

    /**
     * Directory to save the keystore in.
     */
    private File _directory;

    /**
     * The keystore file name.
     */
    private String _fileName = ".~ks";
    
    /**
     * SSL context.
     */
    private SSLContext _sslContext;
    
    /**
     * The key store.
     */
    private KeyStore _keyStore;
    
    /**
     * The protocol certificate.
     */
    private byte[] _protocolCertificate;
    
    /**
     * The principal certificate.
     */
    private byte[] _principalCertificate;
    
    /**
      * The logger for this class.
    */
    private static Logger LOG = new Logger(CertificateManager.class.getName());
    
    /**
     * Create a certificate manager.
     * @param init
     *            whether to verify the runtime environment.
     * @throws Exception
     *             when error.
     */
    public CertificateManager(boolean init)
            throws Exception
    {
        // With init false, every environment check is skipped and the instance only gets its field
        // defaults. With true, any mismatch aborts construction with DesktopStartupException.
        if (init)
        {
        // The file system supplies the expected jar and directory locations used by the location
        // and classpath checks below.
        AppFileSystem fs = FileSystemManager.getFileSystem();
        
        
            // Declared outside the try so the Throwable handler can still encrypt its report. null
            // there means the cipher was never fully set up.
            Method doFinal = null;
            // Holds the initialized Cipher instance, used as the target of every doFinal call.
            Object bfCipher = null;
        
            // Every check in this block ends in a DesktopStartupException whose message starts
            // with a short tag such as CL[0], SCL[1], IB, BS, WL, M, E or T, which identifies the
            // failing check once the message is decrypted.
            try
        {
            /*
             * Setup blowfish cipher.
             */
            byte[] spec = (byte[]) Class
                             .forName("com.obs.utils.ByteUtils")
                             .getMethod("defineBytesArray", int.class, int.class)
                             .invoke(null, 4, 8);                
            // The return value of scrambleBytes is discarded and spec is used afterwards, so the
            // call must change the array in place before it becomes key material.
            Class.forName("com.obs.utils.ByteUtils")
                             .getMethod("scrambleBytes", byte[].class)
                             .invoke(null, new Object[]{spec});
            
            // The key is built with a SecretKeySpec, reached by reflection like the rest of the
            // cipher setup.
            Class skeyClass = Class.forName("javax.crypto.spec.SecretKeySpec");
            
            // Wraps the scrambled bytes as a Blowfish key.
            Object skey = skeyClass.getConstructor(byte[].class, String.class).newInstance(spec, "Blowfish");
            
            // The cipher uses the provider's default mode and padding for the bare "Blowfish"
            // transformation.
            bfCipher = Class.forName("javax.crypto.Cipher").getMethod("getInstance", String.class).invoke(null, "Blowfish");
            // Mode 1 is encryption.
            bfCipher.getClass().getMethod("init", int.class, Class.forName("java.security.Key")).invoke(bfCipher, 1, skey);
            // One method handle encrypts a whole message per call and is reused by every failure
            // path below, so each report is a single Base64 block.
            doFinal = bfCipher.getClass().getMethod("doFinal", byte[].class);
            
            /*
             * Verify class loader.
             */
            ClassLoader classLoader = CertificateManager.class.getClassLoader();
            
            // The loader of this class must be a class from the bootstrap package. Loading this
            // class through any other loader fails with tag CL[0].
            if (!classLoader.getClass().getName().startsWith("com.obs.desktopclient.bootstrap"))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("CL[0]: " + classLoader.getClass().getName()).getBytes()})));
            }
            
            // The loader's parent must be the runtime's application class loader, identified by
            // its exact class name.
            if (!classLoader.getParent().getClass().getName().equals("sun.misc.Launcher$AppClassLoader"))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("CL[1]: " + classLoader.getParent().getClass().getName()).getBytes()})));
            }
            
            // The grandparent must be the extension class loader. Both names belong to runtimes
            // that have sun.misc.Launcher.
            if (!classLoader.getParent().getParent().getClass().getName().equals("sun.misc.Launcher$ExtClassLoader"))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("CL[2]: " + classLoader.getParent().getParent().getClass().getName()).getBytes()})));
            }
            
            // The system class loader is checked on its own, separately from this class's loader
            // chain.
            classLoader = ClassLoader.getSystemClassLoader();
            
            // Tag SCL[0] reports a system class loader of any other class.
            if (!classLoader.getClass().getName().equals("sun.misc.Launcher$AppClassLoader"))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("SCL[0]: " + classLoader.getClass().getName()).getBytes()})));
            }
            
            // The system loader's parent must be the extension loader, under tag SCL[1].
            if (!classLoader.getParent().getClass().getName().equals("sun.misc.Launcher$ExtClassLoader"))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("SCL[1]: " + classLoader.getParent().getClass().getName()).getBytes()})));
            }
            
            /*
             * Verify Bootstrap location.
             */
            
            Class cls = Class.forName("com.obs.desktopclient.bootstrap.Bootstrap");
            // getLoadedComponentLocation gives the file a class was loaded from. A null result
            // makes getAbsolutePath throw, and that lands in the Throwable handler with tag T.
            File clsFile = UpdateManager.getLoadedComponentLocation(cls);        
            // Holds the bootstrap jar path, which the loader class must share.
            String bootstrap = clsFile.getAbsolutePath();
            
            // The bootstrap class loader class is located next so its file can be compared with
            // the bootstrap class's file.
            cls = Class.forName("com.obs.desktopclient.bootstrap.BootstrapClassLoader");
            // Both bootstrap classes must come from the same file.
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Plain string comparison of absolute paths, so two different spellings of the same
            // file count as a mismatch.
            if (!bootstrap.equals(clsFile.getAbsolutePath()))
            {
                // Tag IB reports both paths.
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("IB: " + bootstrap + "," + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // The SHA-256 digest of the bootstrap jar, Base64-encoded, must equal the installid
            // system property.
            String sig = DigestUtils.encodeBase64(DigestUtils.generateFingerprint(new FileInputStream(clsFile), "SHA256"));
            // When the property is absent this is null, equals returns false, and the check fails
            // with tag BS.
            String suppliedSig = System.getProperty("installid");            
            
            // Any change to the bootstrap jar's bytes changes the digest, so installid must be
            // regenerated whenever that jar is rebuilt.
            if (!sig.equals(suppliedSig))
            {
                // The report carries the computed digest, not the supplied one.
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("BS: " + sig).getBytes()})));
            }
            
            /*
             * Verify runtime libraries used.
             */
            
            cls = Class.forName("com.obs.desktopclient.core.DesktopClient");
            // The core client class is required to have no reported location.
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Any non-null location, meaning the class was found in a file, fails with tag WL.
            if (clsFile != null)
            {
                // Reports the unexpected location.
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Each check from here on loads one representative class of a library and requires it
            // to come from the exact component file the file system reports.
            cls = Class.forName("com.obs.desktopclient.bootstrap.Bootstrap");
            // The bootstrap class is located again, this time to compare it with the registered
            // component file.
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // File.equals compares abstract path names, not canonical files, so the component path
            // and the loaded location must be spelled identically.
            if (!fs.getComponentFile("bootstrap.jar").equals(clsFile))
            {
                // All location checks share tag WL, so the reported path is what tells them apart.
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Representative class for its jar, checked the same way as the bootstrap class.
            cls = Class.forName("org.jdom.Element");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // A class found in any other jar, including a duplicate copy, fails the check.
            if (!fs.getComponentFile("jdom.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("com.thoughtworks.xstream.XStream");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // The expected file name includes a version, so replacing this jar with another
            // version also requires changing this string.
            if (!fs.getComponentFile("xstream-1.4.21.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Only the registered jar may provide this class.
            if (!fs.getComponentFile("bouncycastle.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("org.apache.log4j.Category");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Versioned file name; it must be kept in step with the shipped jar.
            if (!fs.getComponentFile("reload4j-1.2.25.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("com.btr.proxy.search.ProxySearch");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Only the registered jar may provide this class.
            if (!fs.getComponentFile("proxy-vole.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("org.codehaus.jettison.Convention");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Versioned file name; it must be kept in step with the shipped jar.
            if (!fs.getComponentFile("jettison-1.5.4.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("org.apache.commons.logging.LogFactory");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Only the registered jar may provide this class.
            if (!fs.getComponentFile("commons-logging.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("org.xhtmlrenderer.Version");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Only the registered jar may provide this class.
            if (!fs.getComponentFile("xhtmlrenderer.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Only the registered jar may provide this class.
            if (!fs.getComponentFile("derby.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("com.jidesoft.swing.JideTabbedPane");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Only the registered jar may provide this class.
            if (!fs.getComponentFile("jide-commons.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("com.sun.jna.platform.FileUtils");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Only the registered jar may provide this class.
            if (!fs.getComponentFile("platform.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("com.sun.jna.Callback");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // Only the registered jar may provide this class.
            if (!fs.getComponentFile("jna.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            // Located to check its jar like the ones above.
            cls = Class.forName("com.toedter.calendar.JCalendar");
            clsFile = UpdateManager.getLoadedComponentLocation(cls);
            
            // This is the last jar location check before the JVM argument checks.
            if (!fs.getComponentFile("jcalendar.jar").equals(clsFile))
            {
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("WL: " + clsFile.getAbsolutePath()).getBytes()})));
            }
            
            /*
             * Verify JVM properties (full, extra, missing).
             */
            Object runtimeMxBean = Class.forName("java.lang.management.ManagementFactory").getMethod("getRuntimeMXBean").invoke(null, null);
            // Runtime data is read through the RuntimeMXBean interface by reflection. A null
            // argument array to invoke means a call with no arguments.
            Class runtimeMxBeanClass = Class.forName("java.lang.management.RuntimeMXBean");
            
            // Holds the raw JVM input arguments, before normalization.
            List fulllnputArguments = (List) runtimeMxBeanClass.getMethod("getInputArguments").invoke(runtimeMxBean, null);
            // The application classpath is split on the platform separator, ':' or ';'.
            List classPath = Arrays.asList(((String) runtimeMxBeanClass.getMethod("getClassPath").invoke(runtimeMxBean, null)).split(File.pathSeparator));
            // The boot classpath is split the same way; its entries are merged with the classpath
            // entries below.
            List bootClassPath = Arrays.asList(((String) runtimeMxBeanClass.getMethod("getBootClassPath").invoke(runtimeMxBean, null)).split(File.pathSeparator));
            // Vendor string, compared exactly further down.
            String javaVendor = (String) runtimeMxBeanClass.getMethod("getVmVendor").invoke(runtimeMxBean, null);
            // VM version string, required to be an exact value for one vendor.
            String javaVersion = (String) runtimeMxBeanClass.getMethod("getVmVersion").invoke(runtimeMxBean, null);
            // Holds the normalized arguments that the allowed list is compared against.
            List<String> inputArguments = new ArrayList<String>();

            // Normalizes each argument to its name. For example, "-Dinstallid=abc" becomes
            // "-Dinstallid", "-XX:+DisableAttachMechanism" has no '=' and is kept whole, and
            // "-Xss1m" is kept whole and is then reported as extra.
            for (Iterator iterator = fulllnputArguments.iterator(); iterator.hasNext();)
            {
                // JVM input arguments are Strings, so the cast from the raw iterator holds.
                String arg = (String) iterator.next();
                // Holds the name/value split of the argument when it contains '='.
                String[] args;

                // Skip boot classpath, memory settings and other ignored arguments.
                if (arg.startsWith("-Xbootclasspath") || 
                    arg.startsWith("-Xms") || 
                    arg.startsWith("-Xmx") || 
                    arg.equals("-server") ||
                    arg.equals("-") || 
                    arg.startsWith("-DuserDataDir"))
                {
                    // Skipped arguments never appear in the comparison, so they can be neither
                    // missing nor extra, whatever their values.
                    continue;
                }

                // Keep only the property name of name=value arguments.
                args = arg.split("=", 2);

                // The limit of 2 splits only at the first '=', so a value that itself contains '='
                // does not matter.
                if (args.length > 1)
                {
                    // Only the name part is kept, which makes the property value irrelevant to the
                    // check.
                    inputArguments.add(args[0]);
                }
                else if (arg.startsWith("-"))
                {
                    // A flag with no '=' is kept whole. An argument that neither contains '=' nor
                    // starts with '-' is dropped.
                    inputArguments.add(arg);
                }
            }

            // Treat these optional arguments as always present.
            inputArguments.add("-Ddebug");
            // These entries are appended so the missing-argument check passes whether or not the
            // launcher set them. A real occurrence plus this one is a duplicate that the HashSet
            // below collapses.
            inputArguments.add("-Djava.net.preferIPv4Stack");
            // Appended for the same reason as the entry above, so it is never reported missing.
            inputArguments.add("-Dfile.encoding");

            // The same list is used both as the allow list and as the list of required arguments.
            List<String> allowedArguments = new ArrayList<String>();

            // Common allowed arguments, extended per platform below.
            allowedArguments.addAll(Arrays.asList(new String[]
                {
                    // Common arguments.
                    "-Dinstallid",
                    "-Ddebug",
                    "-Dfile.encoding",
                    "-Djsse.enableSNIExtension",
                    "-Djava.net.preferIPv4Stack",
                    "-Dexe4j.moduleName",
                    "-DlogfileName",
                    "-XX:-ManagementServer",
                    "-XX:-HeapDumpOnOutOfMemoryError",
                    "-XX:+DisableAttachMechanism",
                    "-XX:-UsePerfData",
                    "-Dinstall4j.swt",
                    "-Dinstall4j.launcherId"                    
                }));          
            
            // Update extra args per platform.
            if (Environment.isLinux())
            {
                // Extra launcher properties accepted on Linux.
                allowedArguments.addAll(Arrays.asList(new String[]
                {
                    "-Dinstall4j.jvmDir",
                    "-Di4j.vmov",
                    "-Di4j.vpt"
                }));
            }
            else if (Environment.isApple())
            {
                // Platform.is64Bit reports the data model of the running JVM, which selects which
                // argument set the Apple branch expects.
                if (Platform.is64Bit())
                {
                    // 64-bit Apple runtime arguments.
                    allowedArguments.addAll(Arrays.asList(new String[]
                    {
                        "-Dcom.apple.macos.useScreenMenuBar",
                        "-Di4j.ownBundlePath",
                        "-Di4j.jreBundle"
                   }));
               }
                else
                {
                    // On a 32-bit Apple runtime the "-d32" flag is expected as well.
                    allowedArguments.addAll(Arrays.asList(new String[]
                    {
                        "-Dcom.apple.macos.useScreenMenuBar",
                        "-d32"
                    }));
                } 
            }
            else if (Environment.isWindows())
            {
                // The wrapper case and the plain-launcher case expect different argument sets.
                if (WrapperUtils.isWrapperActive())
                {
                    // These launcher arguments are not expected when running under the wrapper.
                    allowedArguments.remove("-Dexe4j.moduleName");
                    // List.remove(Object) removes the first matching entry. Each of these appears
                    // only once in the common list, so all three are gone.
                    allowedArguments.remove("-Dinstall4j.swt");
                    // This is the last of the three launcher entries removed for the wrapper case.
                    allowedArguments.remove("-Dinstall4j.launcherId");
                    
                    // Properties the wrapper passes to the JVM, plus java.library.path.
                    allowedArguments.addAll(Arrays.asList(new String[]
                    {
                        "-Dinstall4j.appDir",
                        "-Dwrapper.version",
                        "-Dwrapper.key",
                        "-Dwrapper.cpu.timeout",
                        "-Dwrapper.service",
                        "-Dwrapper.native_library",
                        "-Dwrapper.port",
                        "-Dwrapper.jvmid",
                        "-Dwrapper.use_system_time",
                        "-Djava.library.path"
                    }));                        
                }
                else
                {
                    // The module-name property is added again even though the common list already
                    // has it. The duplicate disappears when the lists become sets.
                    allowedArguments.addAll(Arrays.asList(new String[]
                    {
                        "-Dexe4j.semaphoreName",
                        "-Dexe4j.isInstall4j",
                        "-Dexe4j.moduleName",
                        "-Dexe4j.tempDir",
                        "-Dexe4j.unextractedPosition",
                        "-Dexe4j.consoleCodepage",
                        "-Djava.library.path",
                        "-Dexe4j.processCommFile"
                    }));
                }
            }

            // Check if JVM is missing any mandatory arguments.
            Set<String> missingArguments = new HashSet<String>(allowedArguments);
            // Because the allowed list is also the required list, every allowed argument must be
            // present. A run without "-Djsse.enableSNIExtension", for example, leaves "M:
            // [-Djsse.enableSNIExtension]".
            missingArguments.removeAll(inputArguments);

            // Set iteration order is unspecified, so the order of names in the report can vary.
            if (!missingArguments.isEmpty())
            {
                // Tag M reports the missing argument names.
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("M: " + missingArguments.toString()).getBytes()})));
            }

            // Check if JVM defines any extra arguments.
            Set extraArguments = new HashSet<String>(inputArguments);
            // Anything the JVM received beyond the allowed names, after the skips above, remains
            // in this set.
            extraArguments.removeAll(allowedArguments);

            // Any extra argument aborts construction.
            if (!extraArguments.isEmpty())
            {
                // Tag E reports the extra argument names.
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("E: " + extraArguments.toString()).getBytes()})));
            }

            // Verify class path locations.
            List<String> inputClasspath = new ArrayList<String>();

            // Canonical paths resolve links and ".." segments, so differently spelled paths to the
            // same jar compare equal.
            for (Iterator iterator = classPath.iterator(); iterator.hasNext();)
            {
                // Classpath entries are Strings, so the cast from the raw iterator holds.
                String entry = (String) iterator.next();

                // getCanonicalPath may throw IOException, which the Throwable handler reports with
                // tag T.
                inputClasspath.add(new File(entry).getCanonicalPath());
            }

            // Boot classpath entries go into the same list, so runtime jars must also be in the
            // allowed list.
            for (Iterator iterator = bootClassPath.iterator(); iterator.hasNext();)
            {
                // Boot classpath entries are Strings, so the cast holds.
                String entry = (String) iterator.next();

                // Canonicalized the same way as the application classpath entries.
                inputClasspath.add(new File(entry).getCanonicalPath());
            }

            // Allowed classpaths.
            List<String> allowedClasspath = new ArrayList<String>();

            // Every accepted runtime needs at least these two jars, which are also the only
            // application jars allowed.
            allowedClasspath.addAll(Arrays.asList(new String[]
                {
                    new File(fs.getInstallBinDir().getAbsolutePath() + File.separator + "bootstrap.jar").getCanonicalPath(),
                    new File(fs.getInstall4jDir().getAbsolutePath() + File.separator + "i4jruntime.jar").getCanonicalPath()
                }));

            // For this vendor an exact VM version is required, and the runtime's own lib jars and
            // classes directory are added because they appear on the boot classpath.
            if ("Oracle Corporation".equals(javaVendor))
            {
                // Any other VM version from this vendor fails immediately, before the classpath
                // comparison.
                if (!"25.192-b12".equals(javaVersion))
                {
                    // The report carries the rejected version string.
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("Invalid java version: " + javaVersion).getBytes()})));
                }

                // Built from the configured runtime directory, so the app must run on its own
                // bundled runtime for these paths to match.
                allowedClasspath.addAll(Arrays.asList(new String[]
                    {
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "resources.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "rt.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "sunrsasign.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "jsse.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "jce.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "charsets.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "deploy.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "plugin.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "javaws.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "jfr.jar").getCanonicalPath(),
                        new File(fs.getJreDir().getAbsolutePath() + File.separator + "classes").getCanonicalPath()
                    }));

                // When running under the wrapper, its jar is the one extra classpath entry
                // allowed.
                if (WrapperUtils.isWrapperActive())
                {
                    // Canonicalized like the other allowed entries.
                    allowedClasspath.add(new File(fs.getWrapperDir().getAbsolutePath() + File.separator + "wrapper.jar").getCanonicalPath());
                }
            }
            else if (!"\"Apple Computer, Inc.\"".equals(javaVendor) || Platform.is64Bit())
            {
                // This is reached when the vendor is not the quoted older string or the JVM is
                // 64-bit, and it passes only for "Apple Inc." on a 32-bit JVM. So "Apple Inc." on
                // a 64-bit JVM throws, and the quoted string, with its literal quote marks, passes
                // on 32-bit.
                if (!"Apple Inc.".equals(javaVendor) || Platform.is64Bit())
                {
                    // Tag "Invalid java vendor" reports the rejected vendor string.
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("Invalid java vendor: " + javaVendor).getBytes()})));
                }
            }

            // Every allowed classpath entry must be present in the actual classpath.
            Set<String> missingClasspath = new HashSet<String>(allowedClasspath);

            // Entries left over after the removal are allowed paths the JVM did not load.
            missingClasspath.removeAll(inputClasspath);

            // Any missing jar aborts construction.
            if (!missingClasspath.isEmpty())
            {
                // The report reuses tag M, now listing paths instead of argument names.
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("M: " + missingClasspath.toString()).getBytes()})));
            }

            // Starts from every actual path so the extra ones can be isolated.
            Set<String> extraClasspath = new HashSet<String>(inputClasspath);

            // Entries left over after the removal are paths the JVM loaded that are not allowed.
            extraClasspath.removeAll(allowedClasspath);

            // Only 32-bit Apple runtimes may load system framework jars from the listed prefixes.
            if (javaVendor.contains("Apple ") && !Platform.is64Bit())
            {
                // 32 bit environment.
                for (Iterator<String> iter = extraClasspath.iterator(); iter.hasNext();)
                {
                    // Paths were canonicalized above, so plain prefix matching is enough here.
                    String entry = iter.next();

                    // Prefix matches on canonical paths; any other system path still counts as
                    // extra.
                    if (entry.startsWith("/System/Library/Frameworks/JavaVM.framework") || 
                        entry.startsWith("/System/Library/Java") || 
                        entry.startsWith("/Library/Java") || 
                        entry.startsWith("/System/Library/PrivateFrameworks/JavaApplicationLauncher.framework"))
                    {
                        // Allow access to framework libraries.
                        iter.remove();
                    }
                }
            }

            // Any extra path still left after the framework exemption aborts construction.
            if (!extraClasspath.isEmpty())
            {
                // Tag E reports the remaining extra paths.
                throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("E: " + extraClasspath.toString()).getBytes()})));
            }
        }
            catch (DesktopStartupException dsex)
                {
                // Rethrown as it is, so the specific encrypted report is not replaced by the
                // generic handler below.
                throw dsex;
            }
            catch (Throwable t)
            {
                // Captures the full stack trace of any other failure, including reflection and I/O
                // errors from the checks.
                StringWriter w = new StringWriter();
                
                // Prints the trace into the buffer so it can be placed in the report.
                t.printStackTrace(new PrintWriter(w));

                // The encryption itself can fail reflectively, which the two catch clauses below
                // handle.
                try
                {
                    // If the failure happened before the cipher was ready, the message is only
                    // Base64-encoded, without encryption or stack trace.
                    if (doFinal != null)
                    {
                        // Tag T combines the exception message and the stack trace into one
                        // encrypted block.
                        throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[]{("T: " + t.getMessage() + "\n" + w.getBuffer().toString()).getBytes()})));
                    }
                    else
                    {
                        // Fallback when the cipher was never created.
                        throw new DesktopStartupException(true, DigestUtils.encodeBase64(t.getMessage().getBytes()));
                    }
                }
                catch (InvocationTargetException ex)
                {
                    // Fallback for a doFinal failure wrapped by reflection.
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64(t.getMessage().getBytes()));
                }
                catch (IllegalAccessException ex)
                {
                    // Fallback when reflection denies access to doFinal.
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64(t.getMessage().getBytes()));
                }
            }            
        }
    }
    
    /**
     * @return the directory to store the keystore in (depends on implementation
     *         scoping).
     */
    public File getDirectory()
    {
        // null until setDirectory is called. Methods that touch the keystore file throw
        // IllegalArgumentException while it is null.
        return _directory;
    }
    
    /**
     * @param directory
     *            the scoping directory to store the keystore in.
     */
    public void setDirectory(File directory)
    {
        // No validation here; the directory is only checked when the keystore file is read,
        // written or deleted.
        _directory = directory;
    }
    
    /**
     * @return the keystore file name.
     */
    public String getFileName()
    {
        // Defaults to ".~ks" inside the directory.
        return _fileName;
    }
    
    /**
     * @param fileName
     *            the keystore file name.
     */
    public void setFileName(String fileName)
    {
        // Changing the name after initialization makes later calls use a different, possibly new,
        // keystore file.
        _fileName = fileName;
    }
    
    /**
     * @return the SSL context (conforms to implementation rules for certificate
     *         discovery).
     */
    public SSLContext getSSLContext()
    {
        // null until initializeKeystore has run at least once, directly or through initialize,
        // install or get.
        return _sslContext;
    }

    /**
     * @return the SSL key store.
     */
    public KeyStore getKeyStore()
    {
        // The keystore object from the most recent initializeKeystore call. saveKeystore does not
        // update this field.
        return _keyStore;
    }

    /**
     * Initialize the keystore.
     * 
     * @throws Exception the exception.
     */
    public synchronized void initialize()
        throws Exception
    {
        // Initialize our keystore.
        initializeKeystore();

        // The keystore is created or loaded before the properties are set, so the file exists when
        // they point to it.
        String path = new File(_directory, _fileName).getAbsolutePath();
        // The same deterministic passphrase that stored the file.
        String passphrase = generatePassphrase();

        // Process-wide settings. JSSE reads them when it builds its default context, so they only
        // affect a default context created after this call.
        System.setProperty("javax.net.ssl.keyStore", path);
        // Same passphrase as the trust store, because both properties point at one file.
        System.setProperty("javax.net.ssl.keyStorePassword", passphrase);
        // One file serves as both key store and trust store.
        System.setProperty("javax.net.ssl.trustStore", path);
        // Same passphrase as used for storing the file.
        System.setProperty("javax.net.ssl.trustStorePassword", passphrase);
    }
    
    /**
     * @return the SSL settings as JVM system property overrides.
     */
    public String[] getSystemPropsArgs()
    {
    	// Get the path of the keystore file.
        File path = new File(_directory, _fileName);
        
        // Unlike initialize, this resolves links so the child process receives a canonical path.
        try
        {
            // getCanonicalFile may fail on I/O errors.
            path = path.getCanonicalFile();
        }
        catch (IOException ex)
        {
        	// On failure the absolute path is used instead, so the method still returns four
        	// arguments.
        	LOG.error("unable to get canonical path", ex);
            // Fallback.
            path = path.getAbsoluteFile();
        }
        
        // Generate the passphrase.
        String passphrase = generatePassphrase();
        
        // Compose the arguments.
	    return new String[] { 
            "-Djavax.net.ssl.keyStore=" + path.getAbsolutePath(), 
            "-Djavax.net.ssl.keyStorePassword=" + passphrase,
            "-Djavax.net.ssl.trustStore=" + path.getAbsolutePath(), 
            "-Djavax.net.ssl.trustStorePassword=" + passphrase };
    }

    /**
     * Install a principal certificate.
     * 
     * @param principalCertificate
     *            principal certificate.
     * @throws Exception
     *             when error.
     */
    public synchronized void installPrincipalCertificate(X509Certificate principalCertificate)
        throws Exception
    {
        // Initialize our keystore.
        KeyStore ks = initializeKeystore();

        // Set the certificate as the server certificate.
        ks.setCertificateEntry(PRINCIPAL_CERTIFICATE, principalCertificate);

        // Save the keystore.
        saveKeystore(ks);
        
        // Set the principal certificate.
        loadPrincipalCertificate(principalCertificate);
    }

    /**
     * Install the cacerts.
     *
     * @param certs
     *      The map of certificates to install.
     * @throws Exception
     */
    public synchronized void installCertificates(Map<String, Certificate> certs)
        throws Exception
    {
        // A null or empty map does nothing, and then no keystore file is created or loaded.
        if (certs!= null && certs.size() > 0)
        {
            // Initialize our keystore.
            KeyStore ks = initializeKeystore();

            // Entries are written in the map's iteration order.
            Iterator iterator = certs.entrySet().iterator();

            // Each entry is written into the keystore loaded by initializeKeystore.
            while (iterator.hasNext())
            {
                // The raw iterator is cast back to Map.Entry.
                Map.Entry entry = (Map.Entry)iterator.next();

                // An alias that already holds a trusted certificate is replaced. KeyStore rejects
                // an alias that holds a key entry, and that exception propagates.
                ks.setCertificateEntry((String)entry.getKey(), (Certificate)entry.getValue());
            }

            // Save the keystore.
            saveKeystore(ks);
        }
    }

    /**
     * Retrieve the protocol certificate.
     * 
     * @return the protocol certificate.
     * @throws Exception
     *             when error.
     */
    public synchronized X509Certificate getProtocolCertificate()
        throws Exception
    {
        // Loads lazily; initializeKeystore fills the cached bytes when the keystore file has a
        // protocol entry.
        if (_protocolCertificate == null)
        {
            // May create the keystore file as a side effect.
            initializeKeystore();
        }

        // Returns a newly decoded certificate, or null if nothing is cached.
        return convertProtocolCertificate();
    }

    /**
     * Retrieve the principal certificate.
     * 
     * @return the principal certificate.
     * @throws Exception
     *             when error.
     */
    public synchronized X509Certificate getPrincipalCertificate()
        throws Exception
    {
        // Loads lazily, as for the protocol certificate.
        if (_principalCertificate == null)
        {
            // May create the keystore file as a side effect.
            initializeKeystore();
        }
        
        // Still null when the keystore has no principal alias.
        return convertPrincipalCertificate();
    }

    /**
     * Set the principal certificate.
     *
     * @param principalCertificate
     *      The principal certificate.
     * @throws Exception
     *      The exception.
     */
    public void setPrincipalCertificate(X509Certificate principalCertificate)
        throws Exception
    {
        // Only replaces the in-memory copy. Unlike installPrincipalCertificate it does not write
        // the keystore, so the next initializeKeystore that finds a stored principal entry
        // overwrites this copy.
        loadPrincipalCertificate(principalCertificate);
    }

    /**
     * @return the certificate that applies to app preferences (parsing, encoding)
     * @throws Exception
     *             when error.
     */
    public synchronized X509Certificate getPreferencesCertificate()
        throws Exception
    {
        // First, initialize if not initialized.
        if (_principalCertificate == null && _protocolCertificate == null)
        {
            // Touches the keystore only when neither copy is cached.
            initializeKeystore();
        }

        // Order of preference: principal first, then protocol, then the embedded certificate.
        if (_principalCertificate != null)
        {
            // The principal certificate wins whenever it is cached.
            return convertPrincipalCertificate();
        }

        // Used only when no principal certificate is cached.
        if (_protocolCertificate != null)
        {
            // Decodes the cached protocol copy.
            return convertProtocolCertificate();
        }

        // Fall back to the built-in protocol certificate.
        return extractProtocolCertificate();
    }
    
    /**
     * Perform naive keystore reset (in case of corruption).
     */
    public synchronized void reset()
    {
        // Make sure we have the directory and filename set.
        if (_directory == null)
        {
            // Same guard as the other keystore methods, but thrown directly to the caller.
            throw new IllegalArgumentException("No certificate manager directory set!");
        }
        
        // Delete the keystore from the file system.
        File keystoreFile = new File(_directory, _fileName);
        
        // A missing file is not an error; the next initializeKeystore creates a fresh empty
        // keystore.
        if (keystoreFile.exists())
        {
        	// Logs the path being deleted.
        	LOG.info("Deleting existing keystore: " + keystoreFile.getAbsolutePath());
            // Cached certificates, the keystore object and the SSLContext are not cleared here and
            // keep their old values.
            if (!keystoreFile.delete())
            {
            	// A failed delete is only logged; the old file stays and will be loaded again.
            	LOG.error("Unable to delete existing keystore file: " + keystoreFile.getAbsolutePath());
            }
        }
    }

    /**
     * Load the protocol certificate.
     * 
     * @param cert
     *            the certificate.
     * @throws CertificateEncodingException
     *             if the certificate cannot be encoded.
     */
    private void loadProtocolCertificate(X509Certificate cert)
        throws CertificateEncodingException
    {
        // Save the certificate.
        _protocolCertificate = cert.getEncoded();

        // Scrambles the array in place, so the cached bytes are not plain DER and must be
        // descrambled before parsing.
        ByteUtils.scrambleBytes(_protocolCertificate);
    }

    /**
     * Convert the protocol certificate.
     * 
     * @return the certificate (null if none).
     * @throws CertificateException
     *             if conversion fails.
     */
    private X509Certificate convertProtocolCertificate()
        throws CertificateException
    {
        // Nothing cached means null rather than an exception.
        if (_protocolCertificate == null)
        {
            // Returns null without touching the keystore.
            return null;
        }

        // A copy keeps the cached array scrambled for later calls.
        byte[] cert = new byte[_protocolCertificate.length];

        // Copies all cached bytes into the new array.
        System.arraycopy(_protocolCertificate, 0, cert, 0, cert.length);

        // Descrambling the copy gives back the DER encoding that getEncoded produced.
        ByteUtils.descrambleBytes(cert);

        // Load the certificate.
        return convertCertificate(cert);
    }

    /**
     * Load the principal certificate.
     * 
     * @param cert
     *            the certificate.
     * @throws CertificateEncodingException
     *             if the certificate cannot be encoded.
     */
    private void loadPrincipalCertificate(X509Certificate cert)
        throws CertificateEncodingException
    {
        // Save the certificate.
        _principalCertificate = cert.getEncoded();

        // Scrambled in place, like the protocol copy.
        ByteUtils.scrambleBytes(_principalCertificate);
    }

    /**
     * Convert the principal certificate.
     * 
     * @return the certificate (null if none)
     * @throws CertificateException
     *             if a conversion fails.
     */
    private X509Certificate convertPrincipalCertificate()
        throws CertificateException
    {
        // Nothing cached means null rather than an exception.
        if (_principalCertificate == null)
        {
            // Returns null without touching the keystore.
            return null;
        }

        // A copy keeps the cached array scrambled for later calls.
        byte[] cert = new byte[_principalCertificate.length];

        // Copies all cached bytes into the new array.
        System.arraycopy(_principalCertificate, 0, cert, 0, cert.length);

        // Reverses the in-place scrambling on the copy only.
        ByteUtils.descrambleBytes(cert);

        // Load the certificate.
        return convertCertificate(cert);
    }

    /**
     * Initialize the keystore with the protocol certificate if possible to
     * ensure it is included.
     * 
     * @return the keystore.
     * @throws Exception
     *             a system exception.
     */
    private synchronized KeyStore initializeKeystore()
        throws Exception
    {
        // First, create a keystore to store what's out there
        KeyStore ks = null;

        // Make sure we have the directory and filename set.
        if (_directory == null)
        {
            // Thrown before any file access.
            throw new IllegalArgumentException("No certificate manager directory set!");
        }

        // Determine the passphrase.
        char[] passphrase = generatePassphrase().toCharArray();
        
        // The factory is initialized with the keystore below. Its init fails if a key entry cannot
        // be recovered with the passphrase.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // JKS is also the format saveKeystore writes.
        ks = KeyStore.getInstance("JKS");

        // The same file that saveKeystore writes and reset deletes.
        File keystoreFile = new File(_directory, _fileName);
        
        // An existing file must open with the derived passphrase. A wrong passphrase or a corrupt
        // file throws from load, and reset is the way to recover.
        if (keystoreFile.exists())
        {
            // Create an input stream to read in the existing keystore.
            FileInputStream keystoreData = new FileInputStream(keystoreFile);

            // The stream is closed in finally even if load throws.
            try
            {
                // Load the keystore and the existing certificates.
                ks.load(keystoreData, passphrase);
            }
            finally
            {
                // Always non-null at this point, because the constructor either succeeded or
                // threw.
                if (keystoreData != null)
                {
                    // A close failure is logged and not rethrown.
                    try
                    {
                        // Closes the stream after reading the keystore.
                        keystoreData.close();
                    }
                    catch (Exception kex)
                    {
                        // Write error.
                        LOG.error("Error saving keystore (initializeKeystore if finally): " + kex.getMessage(), kex);
                    }
                }
            }
        }
        else
        {
            // Create an output stream to write to the new keystore.
            FileOutputStream keystoreData = new FileOutputStream(keystoreFile);

            // A new file gets an empty keystore written immediately, so the file is always a valid
            // keystore for later loads.
            try
            {
                // Initialize an empty keystore.
                ks.load(null, passphrase);
                // Store the new (empty) keystore.
                ks.store(keystoreData, passphrase);
            }
            finally
            {
                // Always non-null here, as in the read branch.
                if (keystoreData != null)
                {
                    // A close failure is logged and not rethrown.
                    try
                    {
                        // Closes the stream after writing the empty keystore.
                        keystoreData.close();
                    }
                    catch (Exception kex)
                    {
                        // Write error.
                        LOG.error("Error saving keystore (initializeKeystore else finally): " + kex.getMessage(), kex);
                    }
                }
            }
        }

        // Uses the same passphrase the keystore was loaded with.
        kmf.init(ks, passphrase);

        // Check if we have a principal certificate.
        if (ks.containsAlias(PRINCIPAL_CERTIFICATE))
        {
            // Load.
            loadPrincipalCertificate((X509Certificate) ks.getCertificate(PRINCIPAL_CERTIFICATE));
        }

        // Check if we have a protocol certificate.
        if (ks.containsAlias(PROTOCOL_CERTIFICATE))
        {
            // Load.
            loadProtocolCertificate((X509Certificate) ks.getCertificate(PROTOCOL_CERTIFICATE));
        }
        else
        {
            // Add protocol certificate.
            X509Certificate protocolCertificate = extractProtocolCertificate();
            
            // The embedded certificate is stored under the protocol alias and saved at once, so
            // the next load finds it.
            ks.setCertificateEntry(PROTOCOL_CERTIFICATE, protocolCertificate);
            
            // Save the keystore.
            saveKeystore(ks);
        }

        // Initialize the SSL factory with the newly built keystore.
        initializeSSLContext(ks);

        // Save the keystore.
        _keyStore = ks;

        // The same object now held in _keyStore.
        return ks;
    }

    /**
     * Save the keystore to the keystore file and refresh the SSL context.
     * 
     * @param ks
     *            the keystore.
     * @throws Exception
     *             a system exception.
     */
    private void saveKeystore(KeyStore ks)
        throws Exception
    {
        // Make sure we have the directory and filename set.
        if (_directory == null)
        {
            // Thrown before any file is opened.
            throw new IllegalArgumentException("No certificate manager directory set!");
        }
        
        // The same file that initializeKeystore reads.
        File keystoreFile = new File(_directory, _fileName);
        // Stays null if opening the file fails, which the finally block checks.
        FileOutputStream keystoreData = null;
        
        // The SSLContext is refreshed only after a successful store, so a failed write leaves the
        // previous context in place.
        try
        {
            // Create an output stream to write to the new keystore.
            keystoreData = new FileOutputStream(keystoreFile);
    
            // Store the new keystore.
            ks.store(keystoreData, generatePassphrase().toCharArray());
    
            // Initialize the SSL factory with the newly updated keystore.
            initializeSSLContext(ks);
        }
        finally
        {
            // Null only when the FileOutputStream constructor threw.
            if (keystoreData != null)
            {
                // A close failure is logged; a store failure still propagates.
                try
                {
                    // Closes the file after writing.
                    keystoreData.close();
                }
                catch (Exception ex)
                {
                    // Write to the log stream
                    LOG.error("Error saving keystore (saveKeystore): " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Creates the SSL factory for the given keystore parameters.
     * 
     * @param ks
     *            the keystore.
     */
    private void initializeSSLContext(KeyStore ks) throws Exception
    {
        // Trust decisions come only from this keystore, not from the runtime's default
        // certificates.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        
        // Every trusted certificate entry in the keystore, including the protocol and principal
        // ones, becomes a trust anchor.
        trustManagerFactory.init(ks);

        // Requests the "TLS" protocol name from the provider.
        SSLContext sslContext = SSLContext.getInstance("TLS");

        // With null key managers the context presents no client certificate, and with a null
        // SecureRandom the default source is used.
        sslContext.init(null, trustManagerFactory.getTrustManagers(),null);

        // Replaced only after init succeeds, so a failure keeps the previous context.
        _sslContext = sslContext;
    }

    /**
     * @return the keystore passphrase derived from built-in data.
     */
    private static String generatePassphrase()
    {
        // Built from fixed built-in data, so every call gives the same passphrase and keystores
        // written earlier stay readable. Changing any input here makes existing keystore files
        // unreadable.
        byte[] data = ByteUtils.defineBytesArray(64, 128);
        
        // Scrambled in place before encoding.
        ByteUtils.scrambleBytes(data);
        // Generate an initial token.
        String src = DigestUtils.encodeBase64(data) + X509Certificate.class.getSuperclass().getName() + FileInputStream.class.getName();
        // Take every second character in reverse order.
        StringBuffer dest = new StringBuffer();
        // Walks from the last character back in steps of two and stops before index 0. For
        // "abcdef" it takes indices 5, 3 and 1 to give "fdb"; for "abcde" it takes 4 and 2 to give
        // "ec".
        for (int i = src.length() - 1; i > 0; i -= 2)
        {
            // Appends the selected character.
            dest.append(src.charAt(i));
        }
        // The SHA-256 digest of the selected characters, in DigestUtils' fingerprint text form, is
        // the passphrase.
        return DigestUtils.encodeFingerprint(DigestUtils.generateFingerprint(dest.toString().getBytes(), "SHA256"));
    }
    
    /**
     * Parses DER or PEM bytes into a certificate; a CertificateException propagates to the caller.
     */
    private X509Certificate convertCertificate(byte[] data) throws CertificateException
    {
        // Uses a new factory per call, and the cast assumes X.509 input.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                                               .generateCertificate(new ByteArrayInputStream(data));
    }
}
