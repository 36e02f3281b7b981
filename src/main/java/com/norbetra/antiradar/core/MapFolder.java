/*
 * Holds a folder's values exactly as they are passed to the constructor. Name, visibility and
 * primary key can be read back; nothing can be changed after construction.
 */
package com.norbetra.antiradar.core;

/**
 * A folder of the user's map objects. The primary key is the one MapObject.getFolder() holds.
 */
public class MapFolder {

    private String name;
    /**
     * The colour is kept as a string and is not parsed here.
     */
    private String color;
    private boolean visibility;
    /**
     * An int, so folders are matched with == and need no equals.
     */
    private int primaryKey;
    private int externalId;
    private int flags;

    public MapFolder(String name, String color, boolean visibility, int primaryKey, int externalId, int flags) {
        this.name = name;
        this.color = color;
        this.visibility = visibility;
        this.primaryKey = primaryKey;
        this.externalId = externalId;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }
}
