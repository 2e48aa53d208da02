/*
 * Stand-in for the Samaritan core plug-in, not the real one: its main class, so that a server can
 * load it from stubs/samaritan.
 */
package com.Zensafen.Samaritan.Core;

import org.bukkit.plugin.java.JavaPlugin;

public class Samaritan extends JavaPlugin {
}
