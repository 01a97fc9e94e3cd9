package org.draridex.yupay.utils;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.draridex.yupay.Yupay;

/**
 * 配置文件版本升级：补全缺失的键，保留用户已设置的值
 */
public class ConfigUpdater {

    /**
     * When the file's version is below latest (absent counts as 0), the old file is copied to
     * "<name>.v<old>.bak", every key of the jar's default resource the file lacks is added, the
     * version is set to latest and the file saved; returns true. Otherwise nothing changes.
     */
    public static boolean smartUpdate(Yupay plugin, File file, String resource, String versionKey, int latest, MessageManager messageManager) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // A file without the version key counts as version 0, so it is always updated.
        int current = config.getInt(versionKey, 0);
        if (current >= latest) {
            return false;
        }
        try {
            // e.g. config.yml at version 3 backs up to config.yml.v3.bak, overwriting an earlier
            // backup of the same version.
            File backup = new File(file.getParentFile(), file.getName() + ".v" + current + ".bak");
            // A missing file gets no backup but is still created, and the log still names the
            // backup.
            if (file.exists()) {
                Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(plugin.getResource(resource), StandardCharsets.UTF_8));
            for (String key : defaults.getKeys(true)) {
                // Only leaf values are copied: a user's values are never overwritten, and keys no
                // longer in the defaults are kept.
                if (!defaults.isConfigurationSection(key) && !config.isSet(key)) {
                    config.set(key, defaults.get(key));
                }
            }
            config.set(versionKey, latest);
            config.save(file);
            plugin.getLogger().info(messageManager.getLogMessage("config-updated",
                    "file", file.getName(), "old", current, "new", latest, "backup", backup.getName()));
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe(messageManager.getLogMessage("config-update-failed",
                    "file", file.getName(), "error", e.getMessage()));
            return false;
        }
    }
}
