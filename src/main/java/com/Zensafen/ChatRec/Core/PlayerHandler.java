/*
 * Finds online players by name, ignoring case; getOnlinePlayer returns null when no online name
 * matches.
 */
package com.Zensafen.ChatRec.Core;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerHandler {
	
	public static boolean isOnline(String s) {
		for(Player player : Bukkit.getOnlinePlayers()) {
			if(player.getName().equalsIgnoreCase(s)) return true;
	    } return false;
	}
	
	/**
	 * Scans the online list twice: once in isOnline, then again to return the match.
	 */
	public static Player getOnlinePlayer(String p) {
		if(isOnline(p)) {
			for(Player player : Bukkit.getOnlinePlayers()) {
				if(player.getName().equalsIgnoreCase(p)) return player;
		    }
		} return null;
	}

}
