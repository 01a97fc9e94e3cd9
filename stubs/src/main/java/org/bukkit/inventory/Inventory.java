// Stand-in for the Bukkit API's org.bukkit.inventory.Inventory (members used only).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
