package com.obs.desktopclient;

import com.alvotec.TextUtil;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Account {

	private Map rawMap;
	private transient Map syncMap;

	Account(Map map) {
		this.rawMap = map;
		this.syncMap = Collections.synchronizedMap(this.rawMap);
	}

	Map getRawMap() {
		return this.rawMap;
	}

	public boolean isConfigured() {
		String[] arrayOfString = getScratch();
		String str = getServerUrl();
		if (arrayOfString != null) {
			if (str == null)
				return false;
			str = getString4();
		}
		if (arrayOfString != null) {
			if (str == null)
				return false;
			str = getString37();
		}
		if (arrayOfString != null) {
			if (str == null)
				return false;
			str = getString46();
		}
		if (arrayOfString != null) {
			if (str == null)
				return false;
			str = getString56();
		}
		return str != null;
	}

	public void put(String key, Object value) {
		this.syncMap.put(key, value);
	}

	public Object get(String key) {
		return this.syncMap.get(key);
	}

	public Object remove(String key) {
		return this.syncMap.remove(key);
	}

	public String getServerUrl() {
		return getProfile().getServerURL();
	}

	public String getString46() {
		return (String) this.syncMap.get(strings[46]);
	}

	public String getString56() {
		return (String) this.syncMap.get(strings[56]);
	}

	public String getString4() {
		return (String) this.syncMap.get(strings[4]);
	}

	public String getString37() {
		return (String) this.syncMap.get(strings[37]);
	}

	public boolean isFlag24() {
		return getFlag(strings[24], true);
	}

	public String getDisplayName() {
		getScratch();
		String str = getBankName() + " " + getProductName();
		if (HookRegistry.getScratch() != null)
			setScratch(new String[(2 << 1)]);
		return str;
	}

	public String getBankName() {
		return getProfile().getBankName();
	}

	public String getProductName() {
		String[] arrayOfString = getScratch();
		if (arrayOfString != null)
			if (isFlag10())
				return getProfile().getMBrowserProductName();
		return getProfile().getProductName();
	}

	public String getString47() {
		return (String) this.syncMap.get(strings[47]);
	}

	public boolean isKeyboardDriverDisabled() {
		String[] arrayOfString = getScratch();
		boolean bool = isFlag10();
		if (arrayOfString != null)
			bool = bool ? getProfile().isMsbEncryptedKeyboardDriverDisabled() : true;
		return bool;
	}

	public boolean isEncryptedKeyboardDriverRequired() {
		String[] arrayOfString = getScratch();
		if (arrayOfString != null)
			if (isFlag10())
				return getProfile().isMsbEncryptedKeyboardDriverRequired();
		return getProfile().isDesktopEncryptedKeyboardDriverRequired();
	}

	public String getCompactProductName() {
		String[] arrayOfString = getScratch();
		String str = getProductName();
		if (arrayOfString != null)
			if (str != null)
				str = str.replaceAll(" ", "");
		return str;
	}

	public BankProfile getProfile() {
		return ((BankProfile) this.syncMap.get(strings[19]));
	}

	public String getString60() {
		return ((String) this.syncMap.get(strings[60]));
	}

	public String getString15() {
		return ((String) this.syncMap.get(strings[15]));
	}

	public long getTimeoutMillis() {
		String[] arrayOfString = getScratch();
		Long long1 = (Long) this.syncMap.get(strings[23]);
		if (arrayOfString != null)
			if (long1 == null)
				return 60000L;
		return long1.longValue();
	}

	public boolean isFlag17() {
		return getFlag(strings[17], false);
	}

	public int getInt32() {
		return getInt(strings[32], -(1 << 0));
	}

	public boolean isFlag52() {
		return getFlag(strings[52], true);
	}

	public ProxySettings getProxySettings() {
		return ((ProxySettings) this.syncMap.get(strings[40]));
	}

	public String getString35() {
		return ((String) this.syncMap.get(strings[35]));
	}

	public boolean isWikidEligible() {
		String[] arrayOfString = getScratch();
		boolean i = isFlag10();
		if (arrayOfString != null) {
			if (i) {
				boolean bool = TextUtil.isBlank(getWikidServerCode());
				if (bool)
					return false;
				return strings[14].equals(getString54());
			}
			i = TextUtil.isBlank(getWikidServerCode());
			if (i)
				return false;
			i = strings[44].equals(getString16());
		}
		return i;
	}

	public String getWikidServerCode() {
		return getProfile().getWikidServerCode();
	}

	public String getString16() {
		return ((String) this.syncMap.get(strings[16]));
	}

	public String getString43() {
		return ((String) this.syncMap.get(strings[43]));
	}

	public String getString54() {
		return ((String) this.syncMap.get(strings[54]));
	}

	public boolean needsPathCheck() {
		String[] arrayOfString = getScratch();
		boolean bool1 = PathUtil.isAvailable();
		if (arrayOfString != null) {
			if (!bool1)
				return false;
			return !isFlag10();
		}
		return bool1;
	}

	public boolean isLocalLoginForced() {
		String[] arrayOfString = getScratch();
		boolean bool1 = isFlag10();
		if (arrayOfString != null)
			if (!bool1) {
				boolean i = getProfile().isForceLocalLogin();
				bool1 = i;
				if (arrayOfString != null)
					if (!i)
						return false;
				bool1 = true;
			}
		return bool1;
	}

	public boolean isFlag10() {
		return getFlag(strings[10], false);
	}

	public boolean isFlag30() {
		return getFlag(strings[30], true);
	}

	public String getString55() {
		return ((String) this.syncMap.get(strings[55]));
	}

	public List getList58() {
		return ((List) this.syncMap.get(strings[58]));
	}

	public boolean isFlag12() {
		return getFlag(strings[12], false);
	}

	public synchronized Map getOrCreateMap25() {
		String[] arrayOfString = getScratch();
		Map map = (Map) this.syncMap.get(strings[25]);
		if (arrayOfString != null)
			if (map == null) {
				map = new HashMap();
				this.syncMap.put(strings[11], map);
			}
		return map;
	}

	public synchronized Map getOrCreateMap53() {
		String[] arrayOfString = getScratch();
		Map map = (Map) this.syncMap.get(strings[53]);
		if (arrayOfString != null)
			if (map == null) {
				map = new HashMap();
				this.syncMap.put(strings[28], map);
			}
		return map;
	}

	public synchronized Map getOrCreateMap57() {
		String[] arrayOfString = getScratch();
		Map map = (Map) this.syncMap.get(strings[57]);
		if (arrayOfString != null)
			if (map == null) {
				map = new HashMap();
				this.syncMap.put(strings[48], map);
			}
		return map;
	}

	public synchronized Map getOrCreateMap41() {
		String[] arrayOfString = getScratch();
		Map map = (Map) this.syncMap.get(strings[41]);
		if (arrayOfString != null)
			if (map == null) {
				map = new HashMap();
				this.syncMap.put(strings[49], map);
			}
		return map;
	}

	public String dump() {
		StringBuffer stringBuffer = new StringBuffer();
		String[] arrayOfString = getScratch();
		String str = System.getProperty(strings[0]);
		Iterator iterator = this.syncMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			stringBuffer.append((String) entry.getKey())
					.append(strings[45]).append(entry.getValue()).append(str);
			if (arrayOfString == null)
				break;
			if (arrayOfString != null)
				continue;
			HookRegistry.setScratch(new String[1]);
		}
		return stringBuffer.toString();
	}

	private boolean getFlag(String paramString, boolean voidMode) {
		String[] arrayOfString = getScratch();
		Boolean bool = (Boolean) this.syncMap.get(paramString);
		if (arrayOfString != null)
			if (bool == null)
				return voidMode;
		return bool.booleanValue();
	}

	private int getInt(String paramString, int paramInt) {
		String[] arrayOfString = getScratch();
		Integer integer = (Integer) this.syncMap.get(paramString);
		if (arrayOfString != null)
			if (integer == null)
				return paramInt;
		return integer.intValue();
	}

	public static final String STRING_59;
	public static final String STRING_38;
	public static final String STRING_36;
	public static final String STRING_33;
	public static final String STRING_9;
	public static final String STRING_18;
	public static final String STRING_2;
	public static final String STRING_21;
	public static final String STRING_3;
	public static final String STRING_29;
	public static final String STRING_50;
	public static final String STRING_34;
	public static final String STRING_26;
	public static final String STRING_22;
	public static final String STRING_5;
	public static final String STRING_6;
	public static final String STRING_31;
	public static final String STRING_1;
	public static final String STRING_20;
	public static final String STRING_8;
	public static final String STRING_7;
	public static final String STRING_11;
	public static final String STRING_28;
	public static final String STRING_48;
	public static final String STRING_49;
	public static final String STRING_27;
	public static final String STRING_42;
	public static final String STRING_13;
	public static final String STRING_39;
	public static final String STRING_51;

	public static void setScratch(String[] paramArrayOfString) {
		scratch = paramArrayOfString;
	}

	public static String[] getScratch() {
		return scratch;
	}

	private static String[] scratch;

	private static final String[] strings;

	static {
		String[] array = new String[61];
		setScratch(new String[1]);
		int count = 0;

		// Each encoded table holds length-prefixed segments whose chars are
		// XORed with a base value and a key that rotates every seven chars.
		String str0 = "";
		int k0 = str0.length();
		char delta0 = '\u000e';
		int num0 = -1;
		outer: while (true) {
			num0++;
			char[] chars0 = str0.substring(num0, num0 + delta0).toCharArray();
			int m0 = 0;
			while (true) {
				if (chars0.length <= m0)
					break;

				char val0 = chars0[m0];
				int key0;
				switch (m0 % 7) {
					case 0:
						key0 = 22;
						break;
					case 1:
						key0 = 48;
						break;
					case 2:
						key0 = 35;
						break;
					case 3:
						key0 = 37;
						break;
					case 4:
						key0 = 67;
						break;
					case 5:
						key0 = 55;
						break;
					default:
						key0 = 102;
						break;
				}
				chars0[m0] = (char) (val0 ^ (89 ^ key0));
				m0 = m0 + 1;
			}

			array[count++] = new String(chars0).intern();

			num0 += delta0;
			if (num0 < k0) {
				delta0 = str0.charAt(num0);
				continue outer;
			}
			break;
		}

		String str1 = "";
		int k1 = str1.length();
		char delta1 = '\u0006';
		int num1 = -1;
		outer2: while (true) {
			num1++;
			char[] chars1 = str1.substring(num1, num1 + delta1).toCharArray();
			int m1 = 0;
			while (true) {
				if (chars1.length <= m1)
					break;

				char val1 = chars1[m1];
				int key1;
				switch (m1 % 7) {
					case 0:
						key1 = 22;
						break;
					case 1:
						key1 = 48;
						break;
					case 2:
						key1 = 35;
						break;
					case 3:
						key1 = 37;
						break;
					case 4:
						key1 = 67;
						break;
					case 5:
						key1 = 55;
						break;
					default:
						key1 = 102;
						break;
				}
				chars1[m1] = (char) (val1 ^ (118 ^ key1));
				m1 = m1 + 1;
			}

			array[count++] = new String(chars1).intern();

			num1 += delta1;
			if (num1 < k1) {
				delta1 = str1.charAt(num1);
				continue outer2;
			}
			break;
		}

		strings = array;

		STRING_48 = strings[48];
		STRING_34 = strings[34];
		STRING_6 = strings[6];
		STRING_28 = strings[28];
		STRING_42 = strings[42];
		STRING_59 = strings[59];
		STRING_39 = strings[39];
		STRING_9 = strings[9];
		STRING_7 = strings[7];
		STRING_13 = strings[13];
		STRING_51 = strings[51];
		STRING_21 = strings[21];
		STRING_31 = strings[31];
		STRING_26 = strings[26];
		STRING_18 = strings[18];
		STRING_50 = strings[50];
		STRING_2 = strings[2];
		STRING_20 = strings[20];
		STRING_3 = strings[3];
		STRING_33 = strings[33];
		STRING_27 = strings[27];
		STRING_5 = strings[5];
		STRING_36 = strings[36];
		STRING_38 = strings[38];
		STRING_49 = strings[49];
		STRING_11 = strings[11];
		STRING_29 = strings[29];
		STRING_1 = strings[1];
		STRING_8 = strings[8];
		STRING_22 = strings[22];
	}

}
