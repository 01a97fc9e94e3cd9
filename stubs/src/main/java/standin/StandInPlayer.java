// Stand-in for an online player (CraftPlayer): keeps messages, clicked URLs, sounds, items and maps.
package standin;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class StandInPlayer extends StandInSender implements Player {
    private final StandInServer server;
    private final String name;
    private final List<String> clickUrls = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final List<ItemStack> items = new CopyOnWriteArrayList<>();
    private final List<BufferedImage> renderedMaps = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    volatile boolean online;

    StandInPlayer(StandInServer server, String name) {
        super("[" + name + "] ");
        this.server = server;
        this.name = name;
    }

    /** The UUID an offline-mode server gives this name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return offlineId(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true, whereas Bukkit answers from whether the player has joined before.
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.hasPermission(name, permission);
    }

    /** Test side: grants or withholds a permission, consulted before ops and defaults. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public World getWorld() {
        return server.world;
    }

    @Override
    public Location getLocation() {
        // Always the same spot, where a real player returns its current position.
        return new Location(getWorld(), 0, 64, 0);
    }

    @Override
    public PlayerInventory getInventory() {
        return this::give;
    }

    /** A filled map with a view is rendered once, as the client would draw it. */
    private HashMap<Integer, ItemStack> give(ItemStack... given) {
        for (ItemStack item : given) {
            items.add(item);
            show("获得物品 " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (item.getType() == Material.FILLED_MAP && meta instanceof MapMeta && ((MapMeta) meta).getMapView() != null) {
                renderedMaps.add(server.render(((MapMeta) meta).getMapView(), this));
            }
        }
        // Nothing is ever left over, whereas Bukkit returns the items that did not fit.
        return new HashMap<>();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound name is recorded.
        sounds.add(sound.name());
        show("声音 " + sound.name());
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                // Sent as plain text, so formatting and hover events are dropped, unlike a real
                // client.
                StandInPlayer.this.sendMessage(component.toPlainText());
                collectUrls(component);
            }
        };
    }

    private void collectUrls(BaseComponent component) {
        ClickEvent click = component.getClickEvent();
        if (click != null && click.getAction() == ClickEvent.Action.OPEN_URL) {
            clickUrls.add(click.getValue());
            show("链接 " + click.getValue());
        }
        if (component.getExtra() != null) {
            component.getExtra().forEach(this::collectUrls);
        }
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public List<String> getSounds() {
        return sounds;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public List<BufferedImage> getRenderedMaps() {
        return renderedMaps;
    }
}
