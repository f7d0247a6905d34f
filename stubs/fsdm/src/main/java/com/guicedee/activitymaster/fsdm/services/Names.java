package com.guicedee.activitymaster.fsdm.services;

import jakarta.persistence.NoResultException;

/** Stand-in helper of the data warehouse services: names and descriptions of enum-named records. */
final class Names {
    private Names() {
    }

    /** The enum's classificationDescription() when it has one, else its name. */
    static String describe(Enum<?> name) {
        try {
            Object d = name.getDeclaringClass().getMethod("classificationDescription").invoke(name);
            if (d != null) {
                return d.toString();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // no description on this enum
        }
        return name.toString();
    }

    static String name(Enum<?> name) {
        if (name == null) {
            throw new NoResultException("No name given");
        }
        return name.toString();
    }
}
