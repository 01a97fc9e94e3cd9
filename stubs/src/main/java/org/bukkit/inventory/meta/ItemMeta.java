// Stand-in for the Bukkit API's org.bukkit.inventory.meta.ItemMeta (no member is used).
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
