package com.guicedee.vertx.implementations;

/** Stand-in helper of the framework: reads its settings (system property, else environment variable). */
public final class Settings {
    private Settings() {
    }

    /** The system property of that name, else the environment variable, else {@code fallback} (blank counts as unset). */
    public static String setting(String name, String fallback) {
        String value = System.getProperty(name);
        if (value == null || value.isBlank()) {
            value = System.getenv(name);
        }
        return value == null || value.isBlank() ? fallback : value;
    }
}
