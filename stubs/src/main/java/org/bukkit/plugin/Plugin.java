// Stand-in for Paper's org.bukkit.plugin.Plugin: what owns listeners and tasks.
package org.bukkit.plugin;

public interface Plugin {
}
