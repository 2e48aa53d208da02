/*
 * Stand-in for the Bukkit API, not the real one: a player the server knows, online or not.
 */
package org.bukkit;

import java.util.UUID;

import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
	
	String getName();
	
	UUID getUniqueId();
	
	boolean hasPlayedBefore();

}
