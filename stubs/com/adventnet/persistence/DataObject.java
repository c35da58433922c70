// Stand-in for the persistence library's row container: tables of JSON rows kept in memory.
// Its static DATABASE instance stands in for the product database. Rows are held as given,
// so a row read from it and changed is changed in it.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class DataObject {
    public static final DataObject DATABASE = new DataObject();
    private final Map<String, TreeMap<Long, JSONObject>> tables = new LinkedHashMap<>();

    private TreeMap<Long, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, key -> new TreeMap<>());
    }

    public synchronized List<JSONObject> getRows(String table) {
        return new ArrayList<>(tables.containsKey(table) ? tables.get(table).values() : List.of());
    }

    public synchronized List<JSONObject> getRows(String table, String refName, Long id) {
        return getRows(table).stream().filter(row -> row.optJSONObject(refName) != null
                && id != null && id.equals(row.getJSONObject(refName).optLong("id"))).collect(Collectors.toList());
    }

    public synchronized JSONObject getRow(String table, Long id) {
        return id == null || !tables.containsKey(table) ? null : tables.get(table).get(id);
    }

    // Adds the row, or replaces the one with its id; a row without an id gets the next one.
    public synchronized void addRow(String table, JSONObject row) {
        if (!row.has("id")) {
            row.put("id", nextId(table));
        }
        table(table).put(row.getLong("id"), row);
    }

    public synchronized void removeRow(String table, Long id) {
        table(table).remove(id);
    }

    public synchronized long nextId(String table) {
        return table(table).isEmpty() ? 1 : table(table).lastKey() + 1;
    }

    public synchronized boolean containsTable(String table) {
        return tables.containsKey(table);
    }

    @Override
    public synchronized String toString() {
        return new JSONObject(tables).toString(2);
    }
}
