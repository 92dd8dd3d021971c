// Stand-in for Bukkit's plugin descriptor: what plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        // A document that is not a mapping, or one without name, version or main, loads here
        // without error; Bukkit throws InvalidDescriptionException.
        this.yaml = loaded instanceof Map<?, ?> map ? new LinkedHashMap<>(castKeys(map)) : new LinkedHashMap<>();
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        // Only each permission's name is read; Bukkit also reads its description, default and
        // children.
        for (String name : section("permissions").keySet()) permissions.add(new Permission(name));
        return permissions;
    }

    /** Each command's name and its aliases (one text or a list). */
    public Map<String, List<String>> getCommands() {
        Map<String, List<String>> commands = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section("commands").entrySet()) {
            List<String> aliases = new ArrayList<>();
            Object value = entry.getValue() instanceof Map<?, ?> command ? command.get("aliases") : null;
            if (value instanceof List<?> list) list.forEach(alias -> aliases.add(String.valueOf(alias)));
            else if (value != null) aliases.add(String.valueOf(value));
            commands.put(entry.getKey(), aliases);
        }
        return commands;
    }

    private Map<String, Object> section(String key) {
        return yaml.get(key) instanceof Map<?, ?> map ? castKeys(map) : Map.of();
    }

    private static Map<String, Object> castKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key), value));
        return result;
    }
}
