/*
 * Stand-in for the Bukkit API, not the real one: static access to the one current stand-in Server.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {
	
	private static Server server;
	
	/** Each new Server sets itself here; a test may replace it. */
	public static void setServer(Server current) {
		// Bukkit itself throws once a server is set.
		server = current;
	}
	
	public static Collection<Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}
	
	public static Player getPlayer(UUID id) {
		return server.getPlayer(id);
	}
	
	public static Player getPlayer(String name) {
		return server.getPlayer(name);
	}
	
	public static OfflinePlayer getOfflinePlayer(UUID id) {
		return server.getOfflinePlayer(id);
	}
	
	public static OfflinePlayer getOfflinePlayer(String name) {
		return server.getOfflinePlayer(name);
	}
	
	public static OfflinePlayer[] getOfflinePlayers() {
		return server.getOfflinePlayers();
	}

}
