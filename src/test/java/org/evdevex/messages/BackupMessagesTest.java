package org.evdevex.messages;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.junit.jupiter.api.Test;

class BackupMessagesTest {
    @Test
    void everyDescriptorResolvesWithItsArguments() throws Exception {
        for (Field field : BackupMessages.class.getFields()) {
            Object descriptor = field.get(null);
            if (!(descriptor instanceof LocalizableMessageDescriptor)) {
                continue;
            }
            Method get = Arrays.stream(descriptor.getClass().getMethods())
                    .filter(m -> m.getName().equals("get")).findFirst().orElseThrow();
            Object[] args = new Object[get.getParameterCount()];
            Arrays.fill(args, "ARG");
            if (get.isVarArgs()) {
                args = new Object[] { new Object[] { "ARG", "ARG" } };
            }
            String text = get.invoke(descriptor, args).toString();
            assertFalse(text.isBlank() || text.contains("%"), field.getName() + ": " + text);
        }
    }
}
