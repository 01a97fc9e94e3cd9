// Stand-in for the Bukkit API's org.bukkit.inventory.ItemStack (members used only).
package org.bukkit.inventory;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        // Returns the stored meta object itself, not a clone as Bukkit does.
        return meta != null ? meta : Bukkit.getItemFactory().getItemMeta(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta;
        return true;
    }
}
