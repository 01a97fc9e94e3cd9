/*
 * Keeps a per-player block list in the configured banned-players table, with one row per UUID
 * holding a ban time and reason. Lookups run synchronously on the caller's thread and return a
 * default on SQL errors. Ban and unban run as async scheduler tasks, so their writes may not be
 * visible to a lookup made right after the call returns.
 */
package org.draridex.yupay.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

public class BannedPlayerDAO {

    private final Yupay plugin;
    private final DatabaseManager databaseManager;

    public BannedPlayerDAO(Yupay plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    private String getBannedTable() {
        return databaseManager.getBannedPlayersTable();
    }

    /**
     * Returns true when at least one row has this UUID. A SQL error is logged and reads as not
     * banned.
     */
    public boolean isBanned(String playerUUID) {
        String sql = "SELECT COUNT(*) FROM " + getBannedTable() + " WHERE player_uuid = ?";

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, playerUUID);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("检查玩家禁止状态失败: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns at once; the insert happens later on a scheduler worker thread.
     */
    public void banPlayer(String playerUUID, String reason) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Because player_uuid is UNIQUE, banning an already banned player keeps the first row,
            // so its original time and reason stay unchanged.
            String sql = "INSERT OR IGNORE INTO " + getBannedTable() + " (player_uuid, banned_time, reason) VALUES (?, ?, ?)";
            // MySQL spells it INSERT IGNORE, with or without a pool.
            if ("mysql".equalsIgnoreCase(plugin.getConfig().getString("database.type"))) {
                sql = "INSERT IGNORE INTO " + getBannedTable() + " (player_uuid, banned_time, reason) VALUES (?, ?, ?)";
            }

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setString(1, playerUUID);
                // banned_time is stored as epoch milliseconds.
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, reason);
                ps.executeUpdate();

                plugin.getLogger().info("玩家 " + playerUUID + " 已被禁止赞助，原因: " + reason);
            } catch (SQLException e) {
                plugin.getLogger().severe("禁止玩家失败: " + e.getMessage());
            }
        });
    }

    public void unbanPlayer(String playerUUID) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String sql = "DELETE FROM " + getBannedTable() + " WHERE player_uuid = ?";

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setString(1, playerUUID);
                int affected = ps.executeUpdate();

                // Nothing is logged when the UUID had no row, so unbanning a player who was not
                // banned is silent.
                if (affected > 0) {
                    plugin.getLogger().info("玩家 " + playerUUID + " 已被解除禁止赞助");
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("解除玩家禁止失败: " + e.getMessage());
            }
        });
    }

    /**
     * Returns null both when the player has no row and when the query fails. The reason column
     * itself may also hold null.
     */
    public String getBanReason(String playerUUID) {
        String sql = "SELECT reason FROM " + getBannedTable() + " WHERE player_uuid = ?";

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, playerUUID);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return rs.getString("reason");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("获取禁止原因失败: " + e.getMessage());
        }

        return null;
    }
}
