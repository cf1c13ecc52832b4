// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: top-level keys of a YAML
// file read and written through snakeyaml; an ItemStack is written as a "!item" mapping
// (type, amount) and read back as an ItemStack.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration {

    private static final Tag ITEM = new Tag("!item");

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The file's keys; empty when it is missing or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            if (yaml().load(reader) instanceof Map<?, ?> root) {
                root.forEach((key, value) -> config.values.put(String.valueOf(key), value));
            }
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public List<?> getList(String path) {
        return values.get(path) instanceof List<?> list ? list : null;
    }

    /** The strings (and numbers or booleans, as text) of a list; empty when there is none. */
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    strings.add(String.valueOf(value));
                }
            }
        }
        return strings;
    }

    /**
     * The path is one flat key here, while Bukkit splits it at dots into nested sections.
     */
    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), yaml().dump(values), StandardCharsets.UTF_8);
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        LoaderOptions loader = new LoaderOptions();
        Representer representer = new Representer(dumper) {
            {
                representers.put(ItemStack.class, data -> {
                    ItemStack stack = (ItemStack) data;
                    Map<String, Object> fields = new LinkedHashMap<>();
                    // Only type and amount are written, under a !item tag, while Bukkit writes a
                    // mapping with a "==" key that also keeps the version and item meta.
                    fields.put("type", stack.getType().name());
                    fields.put("amount", stack.getAmount());
                    return representMapping(ITEM, fields, DumperOptions.FlowStyle.BLOCK);
                });
            }
        };
        SafeConstructor constructor = new SafeConstructor(loader) {
            {
                yamlConstructors.put(ITEM, new AbstractConstruct() {
                    @Override
                    public Object construct(Node node) {
                        Map<Object, Object> fields = constructMapping((MappingNode) node);
                        return new ItemStack(Material.valueOf((String) fields.get("type")),
                                ((Number) fields.get("amount")).intValue());
                    }
                });
            }
        };
        return new Yaml(constructor, representer, dumper, loader);
    }
}
