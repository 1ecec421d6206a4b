package com.welvinia.dontthrowit.core;

// The switch for the hooks' diagnostic output; off by default.
public class DebugLog {
    public static boolean verbose;
}
