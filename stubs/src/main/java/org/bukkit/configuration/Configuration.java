// Stand-in for the Bukkit API's org.bukkit.configuration.Configuration (no member is used).
package org.bukkit.configuration;

public interface Configuration {
}
