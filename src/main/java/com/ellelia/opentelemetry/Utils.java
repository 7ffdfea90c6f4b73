/*
 * Provides reflective reading of a static field's value by name and closing of an output stream,
 * with failures logged through Logger rather than thrown, so callers get null or nothing.
 */
package com.ellelia.opentelemetry;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Optional;

public class Utils {

    public static Object getStaticClassField(Class<?> clazz, String fieldName) {
        try {
            // Searches only fields declared on clazz itself, not inherited ones; a matching
            // non-static field falls through and returns null with no warning.
            final Optional<Field> fieldOptional = Arrays.stream(clazz.getDeclaredFields())
                    .filter(field -> fieldName.equals(field.getName())).findFirst();
            if (!fieldOptional.isPresent()) {
                Logger.warn(String.format("Field %s.%s was not found", clazz.getName(), fieldName));
                return null;
            }
            final Field foundField = fieldOptional.get();
            if (Modifier.isStatic(foundField.getModifiers())) {
                foundField.setAccessible(true);
                // A null receiver is allowed because the field is static.
                return foundField.get(null);
            }
        } catch (IllegalAccessException e) {
            Logger.warn(String.format("Field %s.%s value cannot be accessed", clazz.getName(), fieldName));
        }
        return null;
    }

    public static void close(OutputStream output) {
        // A null stream is silently ignored.
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }
}
