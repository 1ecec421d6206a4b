package com.welvinia.dontthrowit.core.base;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionBase {
    // Finds the field declared by the class under that name, static or not as asked, and makes it accessible.
    protected static Field findField(Class clazz, String name, boolean isStatic) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        if (Modifier.isStatic(field.getModifiers()) != isStatic) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        return field;
    }

    // Calls the target's public method of that name whose parameters take the arguments, and returns its result.
    public static Object invoke(Object target, String methodName, Object[] args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }

    private static boolean accepts(Class[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; ++i) {
            if (args[i] == null ? types[i].isPrimitive() : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
