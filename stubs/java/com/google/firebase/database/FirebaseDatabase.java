// Stand-in for Firebase Realtime Database: one tree of values in this process; listeners are told on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /**
     * Null or a map sorted by key whose values are strings, numbers, booleans or such maps. No
     * map is changed once stored: a write copies the maps on its path, so a snapshot keeps its
     * moment. A node left with no children is removed, as is one set to null.
     */
    private Object root;
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** The tree lives in this process only: there is nothing to keep on disk. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized void write(String path, Object value) {
        Object before = root;
        root = replace(root, keys(path), 0, stored(value));
        // Each listener whose node now holds another value is told of it.
        for (Map.Entry<ValueEventListener, String> entry : listeners.entrySet()) {
            Object now = valueAt(root, entry.getValue());
            if (!Objects.equals(valueAt(before, entry.getValue()), now)) {
                tell(entry.getKey(), new DataSnapshot(now));
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener, boolean onEveryChange) {
        if (onEveryChange) {
            listeners.put(listener, path);
        }
        tell(listener, new DataSnapshot(valueAt(root, path)));
    }

    /** As in Firebase, a listener is removed from the path it was added to. */
    synchronized void unlisten(String path, ValueEventListener listener) {
        listeners.remove(listener, path);
    }

    private static void tell(final ValueEventListener listener, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private static String[] keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    private static Object valueAt(Object node, String path) {
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** A copy of node with the value at keys[index..] set to value. */
    @SuppressWarnings("unchecked")
    private static Object replace(Object node, String[] keys, int index, Object value) {
        if (index == keys.length) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = replace(copy.get(keys[index]), keys, index + 1, value);
        if (child == null) {
            copy.remove(keys[index]);
        } else {
            copy.put(keys[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object stored(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        TreeMap<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = stored(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else {
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    Object child = stored(field.get(value));
                    if (child != null) {
                        node.put(field.getName(), child);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("cannot read " + field, e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }
}
