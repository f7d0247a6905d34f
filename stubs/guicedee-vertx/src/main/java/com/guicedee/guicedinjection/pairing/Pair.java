package com.guicedee.guicedinjection.pairing;

/** Stand-in for the framework's key/value pair (older package): the same pair as {@link com.guicedee.client.utils.Pair}. */
public class Pair<K, V> extends com.guicedee.client.utils.Pair<K, V> {
    public Pair(K key, V value) {
        super(key, value);
    }
}
