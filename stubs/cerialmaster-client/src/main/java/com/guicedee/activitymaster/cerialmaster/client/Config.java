package com.guicedee.activitymaster.cerialmaster.client;

/**
 * Stand-in for the serial link's per-port send settings: retries, delay between messages and reply timeout.
 */
public record Config(int retry, long delayMs, long timeoutMs) {
}
