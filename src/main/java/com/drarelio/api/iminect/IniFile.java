/*
 * Keeps the whole INI content as a two-level map of section to key to value. The constructor
 * parses the file into it, get and set work only on the map, and save rewrites the whole file from
 * the map.
 */
package com.drarelio.api.iminect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small INI file: "[section]" lines followed by "key=value" lines. The file is read when the
 * object is made and written back by save(); values read from the file are strings.
 */
public class IniFile {
    private final File file;
    /**
     * LinkedHashMap at both levels keeps sections and keys in first-seen order, so save() writes
     * them back in the order they were read or added.
     */
    private final Map<String, Map<String, Object>> sections = new LinkedHashMap<>();

    public IniFile(File file) {
        this.file = file;
        // A missing file leaves the map empty; save() will then create it.
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            Map<String, Object> section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // The header test runs before the key test, so a line such as "[a=b]" becomes a
                // section named "a=b".
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = section(line.substring(1, line.length() - 1));
                } else if (section != null && eq > 0) {
                    // A repeated key within a section overwrites, so the later value wins.
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // A read error stops parsing and keeps what was read so far; the constructor never
            // throws.
            e.printStackTrace();
        }
    }

    public Object get(String section, String key) {
        Map<String, Object> values = sections.get(section);
        return null == values ? null : values.get(key);
    }

    public void set(String section, String key, Object value) {
        // Creates the section when missing; the value may be any Object and is written with its
        // toString() in save().
        section(section).put(key, value);
    }

    public void save() {
        // FileWriter truncates the file, so dropped lines, comments and blank lines are not
        // written back.
        try (Writer writer = new FileWriter(file)) {
            for (Map.Entry<String, Map<String, Object>> section : sections.entrySet()) {
                writer.write("[" + section.getKey() + "]\n");
                for (Map.Entry<String, Object> value : section.getValue().entrySet()) {
                    writer.write(value.getKey() + "=" + value.getValue() + "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Map<String, Object> section(String name) {
        Map<String, Object> values = sections.get(name);
        if (null == values) {
            values = new LinkedHashMap<>();
            sections.put(name, values);
        }
        return values;
    }
}
