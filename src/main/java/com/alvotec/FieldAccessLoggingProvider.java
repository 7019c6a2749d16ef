/*
 * Logs each field access check at debug level, naming the declaring class and the field, then
 * applies the lenient provider's usual validation.
 */
package com.alvotec;

import java.lang.reflect.Field;

final class FieldAccessLoggingProvider extends LenientReflectionProvider {
    @Override
    protected void validateFieldAccess(final Field field) {
        if (XmlJsonUtil.logger.isDebugEnabled()) {
            XmlJsonUtil.logger.debug(msg[0] + field.getDeclaringClass().getName() + msg[1] + field.getName());
        }
        super.validateFieldAccess(field);
    }

    private static final String[] msg = new String[] {
            "".intern(), "".intern()
    };
}
