/*
 * Resolves an entity's settings from the entities.json resource, which is parsed once when the
 * class loads: table, parent, defaults, fields, and the class names of its bean, validator,
 * transformer and listener. An entry may name another entry in extends. Single settings are looked
 * up along that chain, and object settings are merged with the entry's own keys placed over the
 * base's. Each getByName call builds a new Entity, and plugin classes are created by reflection
 * under the v3api package.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.json.JSONTokener;

// An entity as entities.json describes it; a name it does not hold is a plain entity.
public class Entity {
    private static final JSONObject ENTITIES = new JSONObject(new JSONTokener(Entity.class.getResourceAsStream("/entities.json")));
    private static final String PACKAGE = "com.calvodex.sdpod.v3api.";
    private final String name;
    private final JSONObject definition;

    private Entity(String name) {
        this.name = name;
        // An unknown name gets an empty definition, so every lookup falls back to its default.
        this.definition = ENTITIES.has(name) ? ENTITIES.getJSONObject(name) : new JSONObject();
    }

    public static Entity getByName(String name) {
        return new Entity(name);
    }

    public String getName() {
        return name;
    }

    private Entity getBase() {
        // The extends chain must end: lookup, merged and isDescendantOf all recurse along it.
        return definition.has("extends") ? getByName(definition.getString("extends")) : null;
    }

    private String lookup(String key, String defaultValue) {
        Entity base = getBase();
        // The nearest entry in the chain that has the key wins; e.g. if worklog extends base and
        // only base sets table, worklog uses base's table.
        return definition.has(key) ? definition.getString(key) : base == null ? defaultValue : base.lookup(key, defaultValue);
    }

    private JSONObject merged(String key) {
        Entity base = getBase();
        JSONObject merged = base == null ? new JSONObject() : base.merged(key);
        JSONObject own = definition.optJSONObject(key);
        if (own != null) {
            // Base keys are copied first and this entity's own keys are put over them, so a child
            // can override a single field or default.
            own.keySet().forEach(name -> merged.put(name, own.get(name)));
        }
        return merged;
    }

    public boolean isDescendantOf(Entity other) {
        // True for the entity itself or for any base reached through extends; parent links are not
        // followed.
        return name.equals(other.getName()) || getBase() != null && getBase().isDescendantOf(other);
    }

    public Entity getParent() {
        String parent = lookup("parent", null);
        return parent == null ? null : getByName(parent);
    }

    public String getTable() {
        // With no table setting anywhere in the chain, the entity name is used as the table name.
        return lookup("table", name);
    }

    public JSONObject getDefaults() {
        return merged("defaults");
    }

    public List<Field> getFields() {
        JSONObject fields = merged("fields");
        List<Field> list = new ArrayList<>();
        // TreeSet sorts fields by name, so field order is stable; each value names the entity that
        // the field refers to.
        for (String field : new TreeSet<>(fields.keySet())) {
            list.add(new Field(field, getByName(fields.getString(field))));
        }
        return list;
    }

    public Field getFieldByName(String fieldName) {
        // Rebuilds the whole field list on each call and returns null when no field has the name.
        return getFields().stream().filter(field -> field.getName().equals(fieldName)).findFirst().orElse(null);
    }

    public String getApiPluralName() {
        // The plural is the name plus s, e.g. task gives tasks.
        return name + "s";
    }

    public String getDisplayPluralName() {
        return lookup("display_plural", null);
    }

    public EntityBeanObject newBean(JSONObject json) throws Exception {
        // The bean class lives in the bean subpackage and must have a public String constructor,
        // which receives the JSON text.
        return (EntityBeanObject) Class.forName(PACKAGE + "bean." + lookup("bean", "EntityBeanObject"))
                .getConstructor(String.class).newInstance(json.toString());
    }

    public DefaultEntityValidator getValidator() throws Exception {
        return (DefaultEntityValidator) create("entity.validator.", lookup("validator", "DefaultEntityValidator"));
    }

    public DefaultEntityTransformer getTransformer() throws Exception {
        return (DefaultEntityTransformer) create("transformer.", lookup("transformer", "DefaultEntityTransformer"));
    }

    public EntityListener getListener() throws Exception {
        String listener = lookup("listener", null);
        // With no listener set, this returns an anonymous listener whose hooks do nothing.
        return listener == null ? new EntityListener() {} : (EntityListener) Class.forName(PACKAGE + "listener." + listener).getConstructor().newInstance();
    }

    private Object create(String subPackage, String className) throws Exception {
        // Validator and transformer classes need a public constructor that takes the Entity.
        return Class.forName(PACKAGE + subPackage + className).getConstructor(Entity.class).newInstance(this);
    }
}
