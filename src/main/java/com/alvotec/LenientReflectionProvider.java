/*
 * Makes XStream tolerate unknown fields: every field name is reported as defined, values for names
 * missing from the owner's runtime class are dropped, and their type is reported as String.
 */
package com.alvotec;

import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

public class LenientReflectionProvider extends PureJavaReflectionProvider {
    @Override
    public boolean fieldDefinedInClass(String fieldName, @SuppressWarnings("rawtypes") Class javaClass) {
        return true;
    }

    @Override
    public void writeField(Object fieldOwner, String fieldName, Object value,
            @SuppressWarnings("rawtypes") Class compatibleJavaClass) {
        @SuppressWarnings("rawtypes")
        final Class c = fieldOwner.getClass();
        // Checks the owner's actual class rather than compatibleJavaClass, and writes through that
        // class.
        if (super.fieldDefinedInClass(fieldName, c)) {
            super.writeField(fieldOwner, fieldName, value, c);
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class getFieldType(Object object, String fieldName, Class definedIn) {
        if (super.fieldDefinedInClass(fieldName, object.getClass())) {
            return super.getFieldType(object, fieldName, definedIn);
        }
        return String.class;
    }
}
