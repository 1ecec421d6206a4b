package com.welvinia.dontthrowit.hooks;

// Maps class and method names to the ones to use at run time; with no remapping known on the server, a name maps to itself.
public class NameResolver {
    public static String mapClassName(String name) {
        return name;
    }

    public static String mapMethodName(String name, Class owner, Class[] parameterTypes) {
        return name;
    }
}
