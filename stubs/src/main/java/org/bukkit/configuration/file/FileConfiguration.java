// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: dotted paths over nested maps, with defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public abstract String saveToString();
    public abstract void loadFromString(String contents);

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    /** The top-level keys of this file (not of the defaults); the stand-in has no deep listing. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(root.keySet()); }

    /** The value at path, else the defaults' value there, else null. */
    public Object get(String path) {
        Object v = find(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    /** The value at path, else def (with an explicit default the defaults are not consulted, as in Paper). */
    public Object get(String path, Object def) {
        Object v = find(path);
        return v == null ? def : v;
    }

    public boolean contains(String path) { return get(path) != null; }
    public String getString(String path) { return str(get(path), null); }
    public String getString(String path, String def) { return str(get(path, def), def); }
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0L; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object o : list) if (o != null && !(o instanceof Map)) out.add(String.valueOf(o));
        return out;
    }

    /** Sets the value at path, making the maps on the way; null removes it. */
    public void set(String path, Object value) {
        Map<String, Object> map = root;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(map.get(parts[i]) instanceof Map)) {
                if (value == null) return;
                map.put(parts[i], new LinkedHashMap<String, Object>());
            }
            map = cast(map.get(parts[i]));
        }
        if (value == null) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], value instanceof Map<?, ?> m ? stringKeys(m) : value);
    }

    private Object find(String path) {
        Object cur = root;
        for (String part : path.split("\\.")) cur = cur instanceof Map<?, ?> m ? m.get(part) : null;
        return cur;
    }

    private static String str(Object o, String def) { return o == null || o instanceof Map ? def : String.valueOf(o); }

    /** A copy of a loaded map with every key turned into a string (YAML's 0: is an Integer key). */
    protected static Map<String, Object> stringKeys(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        in.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? stringKeys(m) : v));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }
}
