// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration, on snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);
    String header;

    @Override
    public String saveToString() {
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opts.setIndent(2);
        opts.setSplitLines(false);
        Map<String, Object> values = values();
        String dump = values.isEmpty() ? "" : new Yaml(opts).dump(values);
        return header == null ? dump : "# " + header.replace("\n", "\n# ") + "\n\n" + dump;
    }

    @SuppressWarnings("unchecked")
    public void load(Reader reader) {
        Object data = new Yaml().load(reader);
        // A top level that is not a map gives an empty configuration here, where Bukkit throws
        // InvalidConfigurationException.
        map = data instanceof Map ? (Map<String, Object>) copy(data) : new LinkedHashMap<>();
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** An absent file gives an empty configuration; an unreadable one is logged, as Bukkit does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(new StringReader(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (NoSuchFileException ignored) {
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (RuntimeException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
