/*
 * XStream reflection provider that tolerates fields the target class lacks. Every field name is
 * reported as defined, writes to fields the object's class does not have are dropped, and such
 * fields are typed as String.
 */
package com.obs.desktopclient;

import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

final class LenientReflectionProvider extends PureJavaReflectionProvider {

	public boolean fieldDefinedInClass(String name, Class type) {
		return true;
	}

	public void writeField(Object object, String fieldName, Object value,
			Class definedIn) {
		Class type = object.getClass();
		// The real presence check is made against the object's runtime class, not the passed
		// definedIn class.
		if (super.fieldDefinedInClass(fieldName, type)) {
			super.writeField(object, fieldName, value, type);
		}
	}

	public Class getFieldType(Object object, String fieldName, Class definedIn) {
		return super.fieldDefinedInClass(fieldName, object.getClass()) ? super.getFieldType(object, fieldName, definedIn)
				: String.class;
	}

}
