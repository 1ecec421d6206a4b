package com.welvinia.dontthrowit.core;

// Switches for the hooks' diagnostic output; all off by default.
public class DebugLog {
    public static boolean debug;
    public static boolean verbose;
    public static boolean enabled;
}
