package com.guicedee.guicedinjection.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.name.Names;

/** Stand-in: the injector key of the program-wide ObjectMapper. */
public interface ObjectBinderKeys {
    Key<ObjectMapper> DefaultObjectMapper = Key.get(ObjectMapper.class, Names.named("Default"));
}
