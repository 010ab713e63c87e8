/*
 * Stand-in for the Bukkit API, which no registry serves: only what the LorroLix Bukkit plugin
 * calls.
 */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
