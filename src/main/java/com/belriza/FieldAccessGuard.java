package com.belriza;

import java.lang.reflect.Field;

final class FieldAccessGuard extends FieldAccessBase {
	private static final String[] strings;

	static {
		// Decodes the packed, length-prefixed message parts.
		String[] decoded = new String[2];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u0003';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
					case 0:
						key = 34;
						break;
					case 1:
						key = 73;
						break;
					case 2:
						key = 113;
						break;
					case 3:
						key = 18;
						break;
					case 4:
						key = 111;
						break;
					case 5:
						key = 89;
						break;
					default:
						key = 43;
						break;
				}
				chars[i] = (char) (chars[i] ^ (17 ^ key));
			}
			decoded[index++] = new String(chars).intern();
			if ((offset += partLength) < packedLength) {
				partLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		strings = decoded;
	}

	@Override
	protected void validateFieldAccess(final Field field) {
		if (XmlUtils.log.isDebugEnabled()) {
			XmlUtils.log.debug((Object) (strings[1] + field.getDeclaringClass().getName() + strings[0] + field.getName()));
		}
		super.validateFieldAccess(field);
	}
}
