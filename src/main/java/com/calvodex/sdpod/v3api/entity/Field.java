/*
 * Names one field of an entity and the entity its value refers to, as Entity.getFields builds it
 * from the fields map.
 */
package com.calvodex.sdpod.v3api.entity;

public class Field {
    private final String name;
    private final Entity refEntity;

    public Field(String name, Entity refEntity) {
        this.name = name;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public Entity getRefEntity() {
        return refEntity;
    }
}
