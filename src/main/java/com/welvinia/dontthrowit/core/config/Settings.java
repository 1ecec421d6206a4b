package com.welvinia.dontthrowit.core.config;

// The switch the hooks read; off by default.
public class Settings {
    public static boolean debug;
}
