/*
 * Immutable holder for a community's id, name, code and uuid, with no setters; DataManager stores
 * each field in shared preferences and uses the uuid to find the data feed.
 */
package com.norlelio.beeper.models;

public class Community {
    private String objectId;
    private String name;
    private String code;
    private String uuid;

    public Community(String objectId, String name, String code, String uuid) {
        this.objectId = objectId;
        this.name = name;
        this.code = code;
        this.uuid = uuid;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getUuid() {
        return uuid;
    }
}
