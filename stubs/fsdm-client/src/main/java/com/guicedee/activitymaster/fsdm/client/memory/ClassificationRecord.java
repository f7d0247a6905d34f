package com.guicedee.activitymaster.fsdm.client.memory;

import lombok.Getter;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for the data warehouse's classification record: a name, a description and its parents' names. */
@Getter
public class ClassificationRecord {
    private final String name;
    private final String description;
    private final Set<String> parents = new CopyOnWriteArraySet<>();

    public ClassificationRecord(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
