/*
 * Stand-in for the Samaritan core plug-in, not the real one: finds players by a name they went by.
 */
package com.Zensafen.Samaritan.Core.Logic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class AliasHandler {
	
	/** The UUID of every player the server knows whose name is the alias, ignoring case. */
	public static List<UUID> getByAlias(String alias) {
		List<UUID> found = new ArrayList<UUID>();
		for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
			if (player.getName().equalsIgnoreCase(alias)) {
				found.add(player.getUniqueId());
			}
		}
		return found;
	}

}
