package com.guicedee.client.implementations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;

/** Stand-in: the same ObjectMapper key under the framework's newer package. */
public interface ObjectBinderKeys {
    Key<ObjectMapper> DefaultObjectMapper = com.guicedee.guicedinjection.interfaces.ObjectBinderKeys.DefaultObjectMapper;
}
