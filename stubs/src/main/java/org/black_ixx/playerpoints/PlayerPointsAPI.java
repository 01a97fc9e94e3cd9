// Stand-in for PlayerPoints' org.black_ixx.playerpoints.PlayerPointsAPI: points kept in memory.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPointsAPI {
    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    /**
     * The plugin is ignored and points live only in this map, so every server start begins at 0.
     */
    public PlayerPointsAPI(PlayerPoints plugin) {
    }

    public int look(UUID playerId) {
        return points.getOrDefault(playerId, 0);
    }

    public boolean give(UUID playerId, int amount) {
        if (amount <= 0) {
            return false;
        }
        points.merge(playerId, amount, Integer::sum);
        return true;
    }

    public synchronized boolean take(UUID playerId, int amount) {
        if (amount <= 0 || look(playerId) < amount) {
            return false;
        }
        points.merge(playerId, -amount, Integer::sum);
        return true;
    }
}
