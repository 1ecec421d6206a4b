package com.welvinia.dontthrowit.core.config;

// Switches the hooks read; all off by default.
public class Settings {
    public static boolean debug;
    public static boolean shortCircuit;
    public static boolean controlFlag;
    public static boolean verbose;
    public static boolean flowFlag;
}
