/*
 * Starts the desktop token client and builds its main window. The static initializer must finish
 * first, because it fills the strings table that every title, property key and message lookup
 * uses, and it creates the logger. main checks the Guard version, loads a jar's properties and the
 * logging setup, and prepares certificates and a Deserializer. An unactivated license opens an
 * AppContext window and blocks until that window is notified; an activated one reuses saved proxy
 * settings. Both paths store the proxy in the shared static ServerClient.proxySettings before the
 * TokenClient frame is built and shown.
 */
package com.obs.desktopclient.tokenclient;

import com.ServerClient;
import com.alvotec.AppLog;
import com.alvotec.Cipher2;
import com.alvotec.DigestUtil;
import com.obs.desktopclient.Account;
import com.obs.desktopclient.AccountStore;
import com.obs.desktopclient.AppContext;
import com.obs.desktopclient.BrandingConfig;
import com.obs.desktopclient.CertificateManager;
import com.obs.desktopclient.ConnectPanel;
import com.obs.desktopclient.DataChannel;
import com.obs.desktopclient.Deserializer;
import com.obs.desktopclient.EdgeBorder;
import com.obs.desktopclient.Guard;
import com.obs.desktopclient.JarResourceLoader;
import com.obs.desktopclient.LicenseStore;
import com.obs.desktopclient.ProxySettings;
import com.obs.desktopclient.ServerSettings;
import com.obs.desktopclient.SettingsFile;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.log4j.PropertyConfigurator;

public class TokenClient extends JFrame {
    /**
     * Assigned only at the very end of the static initializer, after strings is filled, so main
     * can rely on it being set.
     */
    static AppLog logger;
    /**
     * Text table filled once by the static initializer; entries are used only by index, so their
     * meaning comes from where each index is read.
     */
    private static final String[] strings;

    static {
        // Cuts the packed text into blocks. Each character is XORed with seed ^ mask, where the
        // mask is picked by the character's position mod 7. The block is then interned and stored
        // at the next free index. Example: with seed 66, position 8 gives 8 % 7 = 1, so the mask
        // is 117 and the key is 66 ^ 117 = 55.
        String[] decoded = new String[39];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char blockSize = 27;
        int pos = -1;

        decoding:
        while (true) {
            pos++;
            char[] block = encoded.substring(pos, pos + blockSize).toCharArray();
            int blockLength = block.length;
            char[] blockChars = block;
            int seed = 66;
            int charIdx = 0;

            while (true) {
                int remaining = blockLength;
                char[] blockChars2 = blockChars;
                int seedCopy = seed;
                blockLength = remaining;

                if (remaining <= charIdx) {
                    String str = new String(blockChars).intern();
                    int lenCopy = blockLength;
                    decoded[index++] = str;

                    // pos jumps past the block just read; if text remains, the character there
                    // gives the next block's length, and the pos++ at the loop top skips over that
                    // length character.
                    if ((pos += blockSize) < encodedLength) {
                        blockSize = encoded.charAt(pos);
                        break;
                    }

                    // When the first text runs out, a second text is decoded the same way with
                    // seed 39, and its results keep filling the same array from the current index.
                    String encoded2 = "";
                    int encodedLength2 = "".length();
                    char blockSize2 = 39;
                    int pos2 = -1;

                    while (true) {
                        pos2++;
                        char[] block2 = encoded2.substring(pos2, pos2 + blockSize2).toCharArray();
                        int blockLength2 = block2.length;
                        char[] blockChars3 = block2;
                        int seed2 = 39;
                        int charIdx2 = 0;

                        while (true) {
                            int remaining2 = blockLength2;
                            char[] blockChars4 = blockChars3;
                            int seedCopy2 = seed2;
                            blockLength2 = remaining2;

                            if (remaining2 <= charIdx2) {
                                String str2 = new String(blockChars3).intern();
                                int lenCopy2 = blockLength2;
                                decoded[index++] = str2;

                                if ((pos2 += blockSize2) < encodedLength2) {
                                    blockSize2 = encoded2.charAt(pos2);
                                    break;
                                }

                                // The table is published and the logger created only after both
                                // texts are consumed; break decoding then leaves the initializer.
                                strings = decoded;
                                logger = new AppLog(TokenClient.class.getName());
                                break decoding;
                            }

                            char[] chars6 = blockChars3;
                            int seed3 = seed2;
                            int idx3 = charIdx2;
                            char ch2 = chars6[idx3];
                            int mask2;
                            switch (charIdx2 % 7) {
                                case 0:
                                    mask2 = 71;
                                    break;
                                case 1:
                                    mask2 = 117;
                                    break;
                                case 2:
                                    mask2 = 121;
                                    break;
                                case 3:
                                    mask2 = 98;
                                    break;
                                case 4:
                                    mask2 = 87;
                                    break;
                                case 5:
                                    mask2 = 89;
                                    break;
                                default:
                                    mask2 = 33;
                            }

                            chars6[idx3] = (char) (ch2 ^ (seed3 ^ mask2));
                            charIdx2++;
                        }
                    }
                }

                char[] chars3 = blockChars;
                int seed3 = seed;
                int idx3 = charIdx;
                char ch = chars3[idx3];
                int mask;
                switch (charIdx % 7) {
                    case 0:
                        mask = 71;
                        break;
                    case 1:
                        mask = 117;
                        break;
                    case 2:
                        mask = 121;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 87;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 33;
                }

                chars3[idx3] = (char) (ch ^ (seed3 ^ mask));
                charIdx++;
            }
        }
    }

    /**
     * Builds the whole window and ends by making it visible, so constructing it is enough to show
     * it; main keeps no reference. Title, icon, header image and window size all come from
     * branding lookups keyed by table entries.
     */
    public TokenClient(LicenseStore licenseStore, BrandingConfig branding, AccountStore accountStore, DataChannel dataChannel) {
        super(branding.getProperty(strings[5]));
        String[] strs = strings;
        this.setIconImage((new ImageIcon(branding.getImageResource(strs[38]))).getImage());

        JLabel headerImage = new JLabel();
        headerImage.setHorizontalTextPosition(JLabel.LEFT);
        // The border colour is a darkened copy of the frame's current background, read before the
        // next line switches the background to white.
        EdgeBorder headerBorder = new EdgeBorder(this.getBackground().darker(), 0, 0, 1, 0);
        headerImage.setBorder(headerBorder);
        this.setBackground(Color.white);
        headerImage.setIcon(new ImageIcon(branding.getImageResource(strs[0])));
        this.getContentPane().add(headerImage, strs[10]);

        ConnectPanel connectPanel = new ConnectPanel(this, branding, licenseStore, null, branding.getProperty(strs[28]));
        // Makes Enter anywhere in the window trigger the ConnectPanel's action button.
        this.getRootPane().setDefaultButton(connectPanel.getActionButton());
        this.getContentPane().add(connectPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(true);

        JButton copyButton = new JButton(strs[35]);
        // Each button gets its own listener holding the objects it needs: this frame, the panel,
        // or the stores passed into the constructor.
        copyButton.addActionListener(new CopyPasscodeListener(this, connectPanel));
        buttonPanel.add(copyButton);

        JButton editTokenButton = new JButton(strs[8]);
        editTokenButton.addActionListener(new EditTokenListener(this, branding, accountStore, dataChannel));
        buttonPanel.add(editTokenButton);

        JButton exitButton = new JButton(strs[4]);
        exitButton.addActionListener(new ExitListener(this));
        buttonPanel.add(exitButton);

        this.getContentPane().add(buttonPanel, strs[36]);
        // 3 is JFrame.EXIT_ON_CLOSE, so closing this window ends the JVM.
        this.setDefaultCloseOperation(3);
        this.setResizable(false);

        String width = branding.getProperty(strs[23]);
        String height = branding.getProperty(strs[31]);
        // Missing or non-numeric size properties make parseInt throw NumberFormatException; this
        // leaves the constructor and reaches main's outer catch, which logs it as fatal.
        this.setSize(Integer.parseInt(width), Integer.parseInt(height));
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }

    public static void main(String[] args) {
        try {
            try {
                logger.info((Object) strings[34]);
                // Versions below 15000 get an error dialog and exit with status 1 before any
                // further setup.
                if (Guard.getVersionNumber() < 15000) {
                    JOptionPane.showMessageDialog(new JFrame(), strings[21], strings[33], JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            } catch (Exception e) {
                // passThrough hands back the same exception, so this rethrows it to the outer
                // catch.
                throw passThrough(e);
            }

            // The system look and feel is applied only when Guard reports no custom one; any
            // failure is ignored and the default stays.
            if (!Guard.hasCustomLookAndFeel()) {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                }
            }

            String[] strs = strings;
            System.setProperty(strs[2], strs[27]);
            File file = new File(strs[1]);
            JarResourceLoader jarLoader = new JarResourceLoader(file);
            // The jar must be loaded before its properties and entries are read below.
            jarLoader.loadJar();
            jarLoader.loadProperties(strs[11]);
            InputStream stream = null;

            // A jar entry's bytes are loaded into the system properties, then log4j is configured
            // from a classpath resource. A failure here is printed to stderr and startup continues
            // without them.
            try {
                System.setProperty(strs[32], strs[15]);
                stream = new ByteArrayInputStream(jarLoader.getEntry(strs[9]));
                System.getProperties().load(stream);
                PropertyConfigurator.configure(TokenClient.class.getClassLoader().getResource(strs[22]));
            } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }

            byte[] certBytes = null;

            // The encoded default certificate is needed by both startup paths, so a failure to
            // encode it is logged and the process exits with status 0.
            try {
                certBytes = Cipher2.encodeCertificate(CertificateManager.defaultCertificate());
            } catch (CertificateEncodingException e) {
                logger.fatal(strings[30] + e.getMessage(), e);
                System.exit(0);
            }

            String[] strs2 = strings;
            String property = jarLoader.getProperty(strs2[19]);
            // The case-insensitive match on a jar property decides whether certificate setup runs
            // at all.
            if (strs2[24].equalsIgnoreCase(property)) {
                logger.info((Object) strs2[3]);

                try {
                    CertificateManager certManager = new CertificateManager(false);
                    certManager.setDirectory(new File(""));
                    certManager.setFileName(jarLoader.getProperty(strs2[6]) + strs2[7]);
                    String keyData = jarLoader.getProperty(strs2[12]);

                    keyImport:
                    {
                        try {
                            // Empty or whitespace-only key data skips the import, but
                            // configureSystemProperties below still runs.
                            if (keyData == null || keyData.trim().length() <= 0) {
                                break keyImport;
                            }
                        } catch (Exception e) {
                            throw passThrough(e);
                        }

                        // The property is base64 text; the decoded bytes are parsed as
                        // certificates and stored in the manager's file.
                        byte[] bs1 = DigestUtil.decodeBase64(keyData);
                        certManager.storeCertificates(CertificateManager.loadCertificates(new ByteArrayInputStream(bs1)));
                    }

                    certManager.configureSystemProperties();
                } catch (Exception e) {
                    // Certificate setup errors are logged and startup carries on.
                    logger.error2(strings[37] + e.getMessage(), e);
                }
            }

            // The Deserializer gets the encoded certificate and a server address made from a jar
            // property plus a suffix from the table.
            Deserializer deserializer = new Deserializer(false);
            deserializer.setCertificateData(certBytes);
            StringBuilder builder = new StringBuilder();
            String[] strs3 = strings;
            builder.append(jarLoader.getProperty(strs3[25]));
            builder.append(strs3[29]);
            deserializer.setServerAddress(builder.toString());
            SettingsFile settingsFile = new SettingsFile(false);
            settingsFile.setBaseDir(new File(""));

            LicenseStore licenseStore = new LicenseStore(new ServerSettings(jarLoader));
            // Unactivated path. A disabled proxy is shared globally and with the Deserializer. The
            // settings file is deleted and rewritten, and its account gets startup attributes.
            // Then the activation window is shown.
            if (!licenseStore.isActivated()) {
                ProxySettings proxy = new ProxySettings();
                proxy.setProxyEnabled(false);

                ServerClient.proxySettings = proxy;
                deserializer.setProxySettings(proxy);
                settingsFile.deleteSettingsFile();
                settingsFile.write(certBytes, null);
                Account account = settingsFile.getConnection();
                account.setAttribute(strs3[13], jarLoader.getProperty(strs3[26]));
                account.setAttribute(strs3[18], Boolean.valueOf(false));
                account.setAttribute(strs3[20], Boolean.valueOf(false));
                account.setAttribute(strs3[17], proxy);
                settingsFile.close();
                AppContext appContext = new AppContext(deserializer, licenseStore, jarLoader, settingsFile);
                appContext.setLocationRelativeTo(null);
                appContext.setVisible(true);
                // wait() needs the monitor of appContext, so main blocks here until code holding
                // that monitor calls notify on it; an interrupt is only logged and startup
                // continues.
                synchronized (appContext) {
                    try {
                        appContext.wait();
                    } catch (InterruptedException e) {
                        logger.warn(strings[16] + e.getMessage(), e);
                    }
                }
                settingsFile.close();
            } else {
                settingsFile.write(certBytes, null);
                ServerClient.proxySettings = settingsFile.getConnection().getProxySettings();
                deserializer.setProxySettings(ServerClient.proxySettings);
            }

            // Built last, so the proxy settings are already in place when the window appears.
            new TokenClient(licenseStore, jarLoader, deserializer, settingsFile);
        } catch (Exception e) {
            // Any exception from the steps above ends up here and is logged as fatal; main then
            // returns without calling System.exit.
            logger.fatal(strings[14] + e.getMessage(), e);
        }
    }

    /**
     * Returns its argument unchanged, so callers can write throw passThrough(e).
     */
    private static Exception passThrough(Exception e) {
        return e;
    }
}
