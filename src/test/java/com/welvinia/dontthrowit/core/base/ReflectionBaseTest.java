/*
 * Checks both helpers against a small nested class: findField must reach private static and
 * instance fields only when the asked kind matches, and invoke must choose among same-named
 * overloads by argument count and runtime types.
 */
package com.welvinia.dontthrowit.core.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ReflectionBaseTest {
    public static class Target {
        private static String shared = "shared";
        private String own = "own";

        public String repeat(String text, int times) {
            return text.repeat(times);
        }

        public String repeat(String text) {
            return text + own;
        }
    }

    @Test
    void findFieldReadsPrivateFieldsOfTheAskedKind() throws Exception {
        assertEquals("shared", ReflectionBase.findField(Target.class, "shared", true).get(null));
        assertEquals("own", ReflectionBase.findField(Target.class, "own", false).get(new Target()));
        assertThrows(NoSuchFieldException.class, () -> ReflectionBase.findField(Target.class, "own", true));
        assertThrows(NoSuchFieldException.class, () -> ReflectionBase.findField(Target.class, "missing", true));
    }

    @Test
    void invokeCallsTheOverloadThatTakesTheArguments() throws Exception {
        // The boxed 2 passes because the int parameter is wrapped to Integer before the instance
        // check.
        assertEquals("abab", ReflectionBase.invoke(new Target(), "repeat", new Object[]{"ab", 2}));
        assertEquals("abown", ReflectionBase.invoke(new Target(), "repeat", new Object[]{"ab"}));
        // A String for the int parameter matches neither overload, so the loop ends in
        // NoSuchMethodException.
        assertThrows(NoSuchMethodException.class, () -> ReflectionBase.invoke(new Target(), "repeat", new Object[]{"ab", "2"}));
        // A null argument is refused wherever the parameter is primitive.
        assertThrows(NoSuchMethodException.class, () -> ReflectionBase.invoke(new Target(), "repeat", new Object[]{"ab", null}));
    }
}
