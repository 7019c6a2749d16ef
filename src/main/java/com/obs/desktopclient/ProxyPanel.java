/*
 * A Swing panel that lets the user choose a proxy mode with radio buttons and, in manual mode,
 * enter a host, a port and optional credentials. collectSettings turns the current selection into
 * a list of ProxySettings, which getSettings and the background connection test started by
 * startTest both use. Every label, action command and dialog text is read from a static string
 * table that the static initializer fills when the class loads. A static state value shared by all
 * panels drives getMask and a ClientState call in the constructor.
 */
package com.obs.desktopclient;

import com.alvotec.AppLog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ProxyPanel extends JPanel {

    /**
    * 日志
    */
    private static AppLog logger;

    /**
     * When non-null, getSettings returns this directly and skips the form; hasSettings reports
     * whether it is set.
     */
    ProxySettings settings;

    /**
     * Decides whether the manual option and its form are shown, and supplies the server address
     * used for the system proxy lookup.
     */
    AccountStore context;

    //初始化单选按钮组件，对其添加功能
    private ButtonGroup modeGroup;

    //初始化主机、端口、是否认证、用户名、密码组件，用于输入代理服务器。
    FormTextField hostField;
    FormTextField portField;
    JCheckBox authCheckBox;
    FormTextField usernameField;
    CustomPasswordField passwordField;

    //初始化测试按钮组件，对其添加测试的功能
    JButton testButton;
    
    public ProxyPanel(ProxySettings settings,AccountStore context) {
        super(new BorderLayout());
        
        // Null settings are rejected before any component reads its host, port or credentials.
        if(null == settings) throw new IllegalArgumentException(strings[21]);
        this.context = context;//初始化context信息，为后面构造表单做准备
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8), BorderFactory.createTitledBorder(strings[2])));
        
        //初始化中间盒子容器，用于添加其他组件。
        Box verticalButtonBox = Box.createVerticalBox();
        add(verticalButtonBox,strings[1]);
                
        //初始化三个单选按钮，为添加时间监听做准备。
        modeGroup = new ButtonGroup();
        JRadioButton directButton = new JRadioButton(strings[4], null != settings && settings.shouldUseDirectConnection());
        directButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        directButton.setActionCommand(strings[11]);
        // Each listener gets this panel so it can act on the panel's fields and methods.
        directButton.addActionListener(new ResetActionListener2(this));
        modeGroup.add(directButton);
        verticalButtonBox.add(directButton);
        
        // Preselected when settings load system proxies, or when they ask for manual proxies but
        // manual mode is disabled, because the manual button is then hidden.
        JRadioButton systemButton = new JRadioButton(strings[3], null != settings
                && (settings.shouldLoadSystemProxies() || (context.isManualProxyDisabled() && settings.shouldLoadManualProxies())));
        systemButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        systemButton.addActionListener(new SystemModeListener(this));
        systemButton.setActionCommand(strings[5]);
        modeGroup.add(systemButton);
        verticalButtonBox.add(systemButton);
        
        JRadioButton manualButton = new JRadioButton(strings[27], null != settings && settings.shouldLoadManualProxies());
        manualButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        manualButton.setActionCommand(strings[15]);
        manualButton.addActionListener(new ResetActionListener(this));
        // With manual proxies disabled, the manual button is neither grouped nor displayed, so it
        // cannot be selected.
        if (!context.isManualProxyDisabled()) {
            modeGroup.add(manualButton);
            verticalButtonBox.add(manualButton);
        }
        
        //初始化Form表单对象，使用自定义Form表单对象生成用于输入的用户名、密码、主机、端口信息。
        FormPanel fp = new FormPanel();
        fp.setAlignmentX(Component.LEFT_ALIGNMENT);
        fp.setHorizontalGap(2);
        fp.setVerticalGap(2);
        // The form's fields are still built when it is hidden, so later reads of hostField and the
        // other fields do not meet null.
        if (!context.isManualProxyDisabled()) {
            verticalButtonBox.add(fp);
        }
        fp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 24, 8, 8), BorderFactory.createTitledBorder(strings[22])));
        fp.addLabel(strings[12]);
        hostField = new FormTextField(settings.getProxyHost(), 10);
        fp.addTrailingComponent(hostField);
        
        fp.addLabel(strings[19]);
        portField = new FormTextField(String.valueOf(settings.getProxyPort()), 4);
        fp.addTrailingComponent(portField);
        
        authCheckBox = new JCheckBox(strings[6], settings.isProxyAuthenticationEnabled());
        authCheckBox.addActionListener(new AuthToggleListener(this));
        fp.addFullWidthComponent(new CheckBoxRow(authCheckBox));
        
        fp.addLabel(strings[16]);
        usernameField = new FormTextField(settings.getProxyUsername(), 10);
        fp.addTrailingComponent(usernameField);

        fp.addLabel(strings[13]);
        passwordField = new CustomPasswordField(String.valueOf(settings.getProxyCredentials()), 10);
        fp.addTrailingComponent(passwordField);

        //初始化测试按钮
        JPanel bottom = new JPanel(new FlowLayout());
        add(bottom,strings[20]);
        testButton = new JButton(strings[9]);
        testButton.addActionListener(new ForwardingActionListener(this));
        bottom.add(testButton);

        // Must run after every field exists, because it enables or disables each of them.
        setManualFieldsEnabled(settings.shouldLoadManualProxies());
        // A nonzero shared state at construction triggers ClientState.update with a four-element
        // array of nulls.
        if (getState() != 0) {
            ClientState.update(new String[4]);
        }
    }
    
    /**
     * 获取代理设置信息
     */
    public ProxySettings getSettings() {
        
        // Without stored settings, the value is built from the current form selection instead.
        if (null != settings) {
            return settings;
        }

        List<ProxySettings> temp = collectSettings();
        // Null means validation failed and a dialog was already shown; an empty list comes from a
        // mode that yields no proxies. Both fall back to a fresh default ProxySettings.
        if(null == temp) return new ProxySettings();
        if( temp.size() <= 0){
            return new ProxySettings();
        }else{
            return temp.iterator().next();
        }
    }
  
    /*
    * 判断是否已有代理设置
    */
    public boolean hasSettings() {
        return settings != null;
    }

    /**
     * 开始测试
     */
    final void startTest(){
        // Assumes a radio button is selected, since ButtonGroup.getSelection returns null when
        // none is.
        String mode = modeGroup.getSelection().getActionCommand();
        // The button is disabled and the wait cursor set before the thread starts; this method
        // restores neither.
        testButton.setEnabled(false);//把开始按钮设置成不可编辑状态
        ProxyPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        boolean enableZeroed = strings[17].equalsIgnoreCase(mode);
        // collectSettings runs on the calling thread because it may show dialogs. Its result,
        // which is null after failed validation, goes to ConnectTask together with the mode and
        // the flag.
        new Thread(new ConnectTask(this, collectSettings(), mode, enableZeroed)).start();
    }

    /**
     * 收集代理设置信息
     */
    private List<ProxySettings> collectSettings() {
        // The result is an empty list, the list found by ProxyUtils, a single manual entry, or
        // null after an error dialog.
        List<ProxySettings> proxies = new ArrayList<ProxySettings>();
        if (strings[0].equalsIgnoreCase(modeGroup.getSelection().getActionCommand())) {
            return proxies;
        }

        // strings[5] is also the system button's command, so selecting that button leads to the
        // ProxyUtils lookup.
        if (strings[5].equalsIgnoreCase(modeGroup.getSelection().getActionCommand())) {
            return ProxyUtils.findProxies(context.getServerAddress());                
        }
        
        // Any command other than strings[7] yields the empty list.
        if (!strings[7].equalsIgnoreCase(modeGroup.getSelection().getActionCommand())) {
            return proxies;
        }

        // Text that is blank after trimming counts as missing.
        boolean hasHost = 0 < hostField.getText().trim().length();    
        if (!hasHost) {
            JOptionPane.showMessageDialog(this, strings[10], strings[23], JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        boolean hasPort = true && 0 < this.portField.getText().trim().length(); 
        if (!hasPort) {
            JOptionPane.showMessageDialog(this, strings[26], strings[14], JOptionPane.ERROR_MESSAGE);
            return null;
        }
            
        // For example, "8080" passes; "0" or "-5" shows the strings[25] dialog; "abc" throws
        // NumberFormatException, which is caught and shows the strings[8] dialog.
        int intPort;
        try {
            intPort = Integer.valueOf(this.portField.getText().trim());
            if(intPort<=0){
                JOptionPane.showMessageDialog(this, strings[25], strings[14], JOptionPane.ERROR_MESSAGE);
                return null;
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, strings[8], strings[14], JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        // Username and password are required only when authentication is checked; otherwise they
        // are copied as they are, even when blank.
        boolean authCheck = authCheckBox.isSelected();
        boolean unChecked = authCheck && !(0 < this.usernameField.getText().trim().length());
        if (unChecked) {
            JOptionPane.showMessageDialog(this, strings[18], strings[14], JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        boolean pwdChecked = authCheck && !(0 < this.passwordField.getText().trim().length());
        if (pwdChecked) {
            JOptionPane.showMessageDialog(this, strings[24], strings[14], JOptionPane.ERROR_MESSAGE);
            return null;
        }
            
        // One enabled entry built from the trimmed field values.
        ProxySettings proxyInfo = new ProxySettings();
        proxyInfo.setProxyEnabled(true);
        proxyInfo.setProxyHost(hostField.getText().trim());
        proxyInfo.setProxyPort(intPort);
        proxyInfo.setProxyAuthenticationEnabled(authCheck);
        proxyInfo.setProxyUsername(usernameField.getText().trim());
        proxyInfo.setProxyCredentials(passwordField.getText().trim());
        proxies.add(proxyInfo);
        return proxies;
    }

    /**
     * 设置代理手动配置项的有效状态
     */
    private void setManualFieldsEnabled(boolean enabled) {
        hostField.setEnabled(enabled);
        portField.setEnabled(enabled);
        authCheckBox.setEnabled(enabled);
        // For example, enabled=true with authentication unchecked turns on host, port and the
        // checkbox but leaves username and password off.
        usernameField.setEnabled(enabled && authCheckBox.isSelected());
        passwordField.setEnabled(enabled && authCheckBox.isSelected());
    }

    /**
     * The state is static, so a change affects every panel and every later getMask call.
     */
    public static void setState(int stateNum){
        state = stateNum;
    }
    public static int getState(){
        return state;
    }
    /**
     * Set to 0 in the static initializer, so getMask returns 16 until something calls setState.
     */
    private static int state;
    // 状态为0时返回16，否则返回0
    public static int getMask() throws Exception {
        int currentState = getState();
        return currentState == 0 ? 16 : 0;
    }
    /**
     * Filled once by the static initializer and indexed throughout for labels, action commands and
     * dialog text.
     */
    private static final String[] strings;

    // 解码字符串常量表
    static {
        // Twenty-eight slots; count advances once per finished piece.
        String[] strs = new String[28];
        int count = 0;
        setState(0);
        String stringBuffer = "";
        int len = stringBuffer.length();
        // i holds the length of the current piece: 6 for the first. j starts at -1 and is
        // incremented before each substring.
        char i = 6;
        int j = -1;
        decode:
        while (true) {
            j++;
            String s = stringBuffer.substring(j, j + i);
            char[] c = s.toCharArray();
            int k = c.length;
            char[] cArray = c;
            int m = 0;
            while (true) {
                if (k <= m) {
                    // Once every character of the piece is transformed, the interned result is
                    // stored in the next slot.
                    String str = (new String(cArray)).intern();
                    strs[count++] = str;
                    j += i;
                    if (j < len) {
                        // The character after each piece gives the length of the next piece.
                        i = stringBuffer.charAt(j);
                        break;
                    } else {
                        // When the first buffer is exhausted, the same procedure runs on a second
                        // buffer, starting with length 23 and combining keys with 32 instead of
                        // 21.
                        String stringBuffer2 = "";
                        int len2 = stringBuffer2.length();
                        i = 23;
                        j = -1;
                        while (true) {
                            j++;
                            String s2 = stringBuffer2.substring(j, j + i);
                            char[] c2 = s2.toCharArray();
                            int l2 = c2.length;
                            char[] cA2 = c2;
                            int m2 = 0;
                            while (true) {
                                if (l2 <= m2) {
                                    String str2 = (new String(cA2)).intern();
                                    strs[count++] = str2;
                                    j += i;
                                    if (j < len2) {
                                        i = stringBuffer2.charAt(j);
                                        break;
                                    }
                                    // The table and logger are assigned only after the second
                                    // buffer is exhausted; breaking the labelled loop ends
                                    // initialization.
                                    strings = strs;
                                    logger = new AppLog(ProxyPanel.class.getName());
                                    break decode;
                                }
                                int key2;
                                switch (m2 % 7) {
                                    case 0:  key2 = 43; break;
                                    case 1:  key2 = 39; break;
                                    case 2:  key2 = 53; break;
                                    case 3:  key2 = 81; break;
                                    case 4:  key2 = 32; break;
                                    case 5:  key2 = 34; break;
                                    default:  key2 = 4;
                                }
                                cA2[m2] = (char) (cA2[m2] ^ (32 ^ key2));
                                m2++;
                            }
                        }
                    }
                }
                int key;
                // The key cycles through seven values by position in the piece. For example,
                // position 8 gives 8 % 7 = 1, so key 39 and mask 21 ^ 39 = 50.
                switch (m % 7) {
                    case 0:  key = 43; break;
                    case 1:  key = 39; break;
                    case 2:  key = 53; break;
                    case 3:  key = 81; break;
                    case 4:  key = 32; break;
                    case 5:  key = 34; break;
                    default:  key = 4;
                }
                cArray[m] = (char) (cArray[m] ^ (21 ^ key));
                m++;
            }
        }
    }
}
