/*
 * Stand-in for the Bukkit API, not the real one: a player or the console, who can run commands.
 */
package org.bukkit.command;

public interface CommandSender {
	
	void sendMessage(String message);
	
	boolean hasPermission(String name);

}
