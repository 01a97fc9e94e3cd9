/*
 * Resolves short sound keys to Bukkit Sound constants across server versions and plays them to
 * players. init must run first: it checks whether the ENTITY_PLAYER_LEVELUP constant exists and
 * stores the answer in isNewVersion, which every later lookup reads. Every public method except
 * getServerVersion throws IllegalStateException before init has run. getCompatibleSound tries the
 * mapping table for the detected version, falls back to the other table when that one throws, and
 * caches each non-null result under the upper-cased key. playSound and its preset wrappers go
 * through that lookup and, when it yields null, play a substitute chosen by keywords in the key.
 */
package org.draridex.yupay.utils;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;

/**
 * 声音工具类
 * 处理不同版本间的声音兼容性
 * 必须在插件启动时调用 init() 方法进行初始化
 */
public class SoundUtils {

    /**
     * Keyed by the upper-cased key, so "level_up" and "LEVEL_UP" share one entry; only successful
     * lookups are stored, so an unknown key is resolved again, and warned about again, on each
     * call.
     */
    private static final Map<String, Sound> SOUND_CACHE = new HashMap<>();
    /**
     * Set once by init; true when ENTITY_PLAYER_LEVELUP exists, and it decides which mapping table
     * getCompatibleSound tries first.
     */
    private static boolean isNewVersion = false;
    private static boolean initialized = false;
    private static Yupay plugin;

    /**
     * 初始化声音工具类 - 必须在插件启动时调用
     * 
     * @param pluginInstance 插件主类实例
     * @throws IllegalStateException 如果已经初始化
     */
    public static void init(Yupay pluginInstance) {
        // A second call is rejected rather than checked again, so the version flag and the cache
        // built on it come from a single check.
        if (initialized) {
            throw new IllegalStateException("SoundUtils 已经初始化，请勿重复调用");
        }

        plugin = pluginInstance;

        // 检测Minecraft版本
        try {
            // Only the exception matters here: the returned constant is discarded, and an
            // IllegalArgumentException from the enum lookup means the constant is absent, which
            // sends control to the old-version branch.
            Sound.valueOf("ENTITY_PLAYER_LEVELUP");
            isNewVersion = true;
            plugin.getLogger().info(
                    plugin.getMessageManager().getLogMessage("log-sound-version-detected", "version", "1.9+"));
        } catch (IllegalArgumentException e) {
            isNewVersion = false;
            plugin.getLogger().info(
                    plugin.getMessageManager().getLogMessage("log-sound-version-detected", "version", "1.8"));
        }

        // Set last, so if a message lookup above throws, the class stays uninitialized and init
        // can be called again.
        initialized = true;
    }

    /**
     * 检查是否已初始化
     * 
     * @throws IllegalStateException 如果未初始化
     */
    private static void checkInit() {
        if (!initialized) {
            throw new IllegalStateException("SoundUtils 尚未初始化，请先调用 SoundUtils.init()");
        }
    }

    /**
     * 获取兼容的声音对象
     * 
     * @param soundKey 声音配置键（使用旧版本名称）
     * @return Sound对象，如果获取失败则返回null
     */
    public static Sound getCompatibleSound(String soundKey) {
        checkInit();

        // Both mapping tables match upper-case names only; a null key throws here, and playSound
        // catches and logs that.
        String upperKey = soundKey.toUpperCase();

        // 检查缓存
        if (SOUND_CACHE.containsKey(upperKey)) {
            return SOUND_CACHE.get(upperKey);
        }

        Sound sound = null;

        try {
            if (isNewVersion) {
                // 新版本声音映射
                sound = getSoundForNewVersion(upperKey);
            } else {
                // 旧版本声音映射
                sound = getSoundForOldVersion(upperKey);
            }
        } catch (IllegalArgumentException e) {
            // 如果映射失败，尝试另一版本的映射
            try {
                // Second chance with the other table for the same key; when both tables throw,
                // only a warning is logged and sound stays null.
                if (isNewVersion) {
                    sound = getSoundForOldVersion(upperKey);
                } else {
                    sound = getSoundForNewVersion(upperKey);
                }
            } catch (IllegalArgumentException e2) {
                // 两个版本都找不到，记录错误
                plugin.getLogger().warning(plugin.getMessageManager().getLogMessage("log-sound-not-found", "sound", soundKey));
            }
        }

        // 缓存结果
        if (sound != null) {
            SOUND_CACHE.put(upperKey, sound);
        }

        return sound;
    }

    /**
     * 获取新版本的声音映射
     */
    private static Sound getSoundForNewVersion(String soundKey) {
        // Keys are the older names, each mapped to its newer constant; unlisted keys, including
        // keys already written in the new form, are passed to Sound.valueOf unchanged.
        switch (soundKey) {
            case "LEVEL_UP":
                return Sound.valueOf("ENTITY_PLAYER_LEVELUP");
            case "ORB_PICKUP":
                return Sound.valueOf("ENTITY_EXPERIENCE_ORB_PICKUP");
            case "NOTE_PLING":
                // Two names because this constant was renamed; the helper tries the first and
                // falls back to the second.
                return valueOf("BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_PLING");
            case "NOTE_BASS":
                return valueOf("BLOCK_NOTE_BLOCK_BASS", "BLOCK_NOTE_BASS");
            case "CLICK":
                return Sound.valueOf("UI_BUTTON_CLICK");
            case "CHEST_OPEN":
                return Sound.valueOf("BLOCK_CHEST_OPEN");
            case "CHEST_CLOSE":
                return Sound.valueOf("BLOCK_CHEST_CLOSE");
            case "HURT_FLESH":
                return Sound.valueOf("ENTITY_PLAYER_HURT");
            case "ANVIL_BREAK":
                return Sound.valueOf("BLOCK_ANVIL_BREAK");
            case "ANVIL_USE":
                return Sound.valueOf("BLOCK_ANVIL_USE");
            case "FIREWORK_BLAST":
                return valueOf("ENTITY_FIREWORK_ROCKET_BLAST", "ENTITY_FIREWORK_BLAST");
            case "ITEM_PICKUP":
                return Sound.valueOf("ENTITY_ITEM_PICKUP");
            default:
                // 尝试直接使用原始名称
                return Sound.valueOf(soundKey);
        }
    }

    /**
     * The 1.13+ constant, or on 1.9 to 1.12 its name before the 1.13 rename.
     */
    private static Sound valueOf(String name, String legacyName) {
        // If both names are missing, the second valueOf's IllegalArgumentException propagates to
        // getCompatibleSound, which then tries the old-version table.
        try {
            return Sound.valueOf(name);
        } catch (IllegalArgumentException e) {
            return Sound.valueOf(legacyName);
        }
    }

    /**
     * 获取旧版本的声音映射
     */
    private static Sound getSoundForOldVersion(String soundKey) {
        // Each listed sound is matched by either its new-style or its old-style name and mapped to
        // the old constant, so config keys written in either naming resolve on an old server.
        switch (soundKey) {
            case "ENTITY_PLAYER_LEVELUP":
            case "LEVEL_UP":
                return Sound.valueOf("LEVEL_UP");
            case "ENTITY_EXPERIENCE_ORB_PICKUP":
            case "ORB_PICKUP":
                return Sound.valueOf("ORB_PICKUP");
            case "BLOCK_NOTE_BLOCK_PLING":
            case "NOTE_PLING":
                return Sound.valueOf("NOTE_PLING");
            case "BLOCK_NOTE_BLOCK_BASS":
            case "NOTE_BASS":
                return Sound.valueOf("NOTE_BASS");
            case "UI_BUTTON_CLICK":
            case "CLICK":
                return Sound.valueOf("CLICK");
            case "BLOCK_CHEST_OPEN":
            case "CHEST_OPEN":
                return Sound.valueOf("CHEST_OPEN");
            case "BLOCK_CHEST_CLOSE":
            case "CHEST_CLOSE":
                return Sound.valueOf("CHEST_CLOSE");
            case "ENTITY_PLAYER_HURT":
            case "HURT_FLESH":
                return Sound.valueOf("HURT_FLESH");
            case "BLOCK_ANVIL_BREAK":
            case "ANVIL_BREAK":
                return Sound.valueOf("ANVIL_BREAK");
            case "BLOCK_ANVIL_USE":
            case "ANVIL_USE":
                return Sound.valueOf("ANVIL_USE");
            case "ENTITY_FIREWORK_BLAST":
            case "FIREWORK_BLAST":
                return Sound.valueOf("FIREWORK_BLAST");
            case "ENTITY_ITEM_PICKUP":
            case "ITEM_PICKUP":
                return Sound.valueOf("ITEM_PICKUP");
            default:
                // 尝试直接使用原始名称
                return Sound.valueOf(soundKey);
        }
    }

    /**
     * 播放成功声音
     */
    public static void playSuccessSound(Player player) {
        playSound(player, "NOTE_PLING", 1.0f, 1.0f);
    }

    /**
     * 播放错误声音
     */
    public static void playErrorSound(Player player) {
        // Pitch 0.5 plays the bass note lower than the success pling, which uses 1.0.
        playSound(player, "NOTE_BASS", 1.0f, 0.5f);
    }

    /**
     * 播放升级声音
     */
    public static void playLevelUpSound(Player player) {
        playSound(player, "LEVEL_UP", 1.0f, 1.0f);
    }

    /**
     * 播放拾取声音
     */
    public static void playOrbPickupSound(Player player) {
        playSound(player, "ORB_PICKUP", 1.0f, 1.0f);
    }

    /**
     * 播放点击声音
     */
    public static void playClickSound(Player player) {
        // Volume 0.3 keeps the click quieter than the other preset sounds, which all use 1.0.
        playSound(player, "CLICK", 0.3f, 1.0f);
    }

    /**
     * 播放箱子打开声音
     */
    public static void playChestOpenSound(Player player) {
        playSound(player, "CHEST_OPEN", 1.0f, 1.0f);
    }

    /**
     * 播放箱子关闭声音
     */
    public static void playChestCloseSound(Player player) {
        playSound(player, "CHEST_CLOSE", 1.0f, 1.0f);
    }

    /**
     * 播放指定声音
     */
    public static void playSound(Player player, String soundKey, float volume, float pitch) {
        // checkInit runs before the try, so calling this before init throws to the caller instead
        // of being logged.
        checkInit();

        // A null player is ignored without logging.
        if (player == null) {
            return;
        }

        // Any exception from lookup or playback, including one caused by a null key, is logged as
        // a warning and not rethrown.
        try {
            Sound sound = getCompatibleSound(soundKey);
            if (sound != null) {
                player.playSound(player.getLocation(), sound, volume, pitch);
            } else {
                // 尝试播放备用声音
                playFallbackSound(player, soundKey, volume, pitch);
            }
        } catch (Exception e) {
            plugin.getLogger().warning(plugin.getMessageManager().getLogMessage("log-sound-play-failed",
                "sound", soundKey, "error", e.getMessage()));
        }
    }

    /**
     * 播放备用声音
     */
    private static void playFallbackSound(Player player, String soundKey, float volume, float pitch) {
        // Picks a substitute by substring: keys containing SUCCESS or PLING get the note pling,
        // ERROR or BASS the note bass, and anything else the orb pickup; for example an
        // unresolvable "MY_ERROR_BEEP" falls to NOTE_BASS. The substitute lookup can itself return
        // null or throw, and any exception here is discarded.
        try {
            // 根据声音类型播放相应的备用声音
            if (soundKey.contains("SUCCESS") || soundKey.contains("PLING")) {
                player.playSound(player.getLocation(), getCompatibleSound("NOTE_PLING"), volume, pitch);
            } else if (soundKey.contains("ERROR") || soundKey.contains("BASS")) {
                player.playSound(player.getLocation(), getCompatibleSound("NOTE_BASS"), volume, pitch);
            } else {
                player.playSound(player.getLocation(), getCompatibleSound("ORB_PICKUP"), volume, pitch);
            }
        } catch (Exception e) {
            // 如果备用声音也失败，静默忽略
        }
    }

    /**
     * 获取服务器 Minecraft 版本
     */
    public static String getServerVersion() {
        // Returns the last segment of the server implementation class's package name, for example
        // "c" for package "a.b.c"; with no dot, lastIndexOf gives -1 and the whole name is
        // returned. It does not need init.
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /**
     * 检查是否为新版本
     */
    public static boolean isNewVersion() {
        // Throws before init so that a caller cannot mistake the default false for a detection
        // result.
        checkInit();
        return isNewVersion;
    }
}
