/*
 * Drops a leading underscore from field names when writing and restores it when reading.
 */
package com.alvotec;

import com.thoughtworks.xstream.mapper.MapperWrapper;

class UnderscorePrefixMapper extends MapperWrapper {
    public UnderscorePrefixMapper(final MapperWrapper wrapped) {
        super(wrapped);
    }

    @Override
    public String serializedMember(@SuppressWarnings("rawtypes") final Class type, String fieldName) {
        if (fieldName.startsWith("_")) {
            fieldName = fieldName.substring(1);
        }
        return super.serializedMember(type, fieldName);
    }

    @Override
    public String realMember(@SuppressWarnings("rawtypes") final Class type, final String serialized) {
        // Prefers the underscored name: if "_" + real is declared in the class, its superclass or
        // its superclass's superclass, that name wins even when a plain field also exists, and
        // deeper ancestors are not searched. Serialized "id" maps to "_id" if such a field exists
        // there, else to "id".
        final String real = super.realMember(type, serialized);
        try {
            type.getDeclaredField("_" + real);
            return "_" + real;
        } catch (NoSuchFieldException e) {
            try {
                type.getSuperclass().getDeclaredField("_" + real);
                return "_" + real;
            } catch (NoSuchFieldException e2) {
                try {
                    type.getSuperclass().getSuperclass().getDeclaredField("_" + real);
                    return "_" + real;
                } catch (NoSuchFieldException | NullPointerException e3) {
                    return real;
                }
            }
        }
    }
}
