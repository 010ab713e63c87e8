/*
 * Stand-in for the Bukkit API, which no registry serves: only what the LorroLix Bukkit plugin
 * calls.
 */
package org.bukkit.plugin;

public interface Plugin {
}
