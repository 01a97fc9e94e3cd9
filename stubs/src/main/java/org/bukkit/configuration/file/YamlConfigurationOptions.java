// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration configuration;

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    public YamlConfigurationOptions header(String value) {
        configuration.header = value;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaults = value;
        return this;
    }
}
