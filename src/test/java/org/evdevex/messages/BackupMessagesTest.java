/*
 * Checks by reflection that every message descriptor held in a public field of the listed catalogs
 * renders a usable text. Each descriptor's first public get method is called with distinct
 * placeholder arguments, and the text must be non-blank, free of % and hold each placeholder
 * exactly once.
 */
package org.evdevex.messages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.junit.jupiter.api.Test;

class BackupMessagesTest {
    private static final Class<?>[] CATALOGS = {
        BackupMessages.class, AccessControlMessages.class, AdminToolMessages.class, CoreMessages.class,
        ProtocolMessages.class, ServerMessages.class, SetupMessages.class, ToolMessages.class };

    /** Every descriptor of every catalog has a text that uses each of its arguments once. */
    @Test
    void everyDescriptorResolvesWithItsArguments() throws Exception {
        for (Class<?> catalog : CATALOGS) {
            for (Field field : catalog.getFields()) {
                // Reading with a null target works for static fields; fields holding anything
                // other than a descriptor are skipped.
                Object descriptor = field.get(null);
                if (!(descriptor instanceof LocalizableMessageDescriptor)) {
                    continue;
                }
                Method get = Arrays.stream(descriptor.getClass().getMethods())
                        .filter(m -> m.getName().equals("get")).findFirst().orElseThrow();
                // A varargs get receives two placeholders; a get(a, b, c) receives ARG0#, ARG1#
                // and ARG2#.
                Object[] args = new Object[get.isVarArgs() ? 2 : get.getParameterCount()];
                // The trailing # keeps ARG1# from being found inside ARG10#.
                Arrays.setAll(args, i -> "ARG" + i + "#");
                // The array is wrapped so that invoke passes it as the single varargs parameter.
                String text = get.invoke(descriptor, get.isVarArgs() ? new Object[] { args } : args).toString();
                String name = catalog.getSimpleName() + "." + field.getName() + ": " + text;
                assertFalse(text.isBlank() || text.contains("%"), name);
                for (Object arg : args) {
                    assertTrue(text.indexOf(arg.toString()) == text.lastIndexOf(arg.toString())
                            && text.contains(arg.toString()), name);
                }
            }
        }
    }
}
