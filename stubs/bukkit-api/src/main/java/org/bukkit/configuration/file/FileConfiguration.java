/*
 * Stand-in for the Bukkit API, which no registry serves: only what the LorroLix Bukkit plugin
 * calls.
 */
package org.bukkit.configuration.file;

import java.util.Collections;
import java.util.Map;

/** Top-level keys of one YAML file. */
public class FileConfiguration {
    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) {
        this.values = values == null ? Collections.emptyMap() : values;
    }

    public String getString(String path, String defaultValue) {
        Object value = values.get(path);
        return value == null ? defaultValue : value.toString();
    }

    /** A value that is not a number gives the default. */
    public long getLong(String path, long defaultValue) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }
}
