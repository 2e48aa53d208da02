/*
 * Stand-in for the Bukkit API, not the real one: a player on the stand-in server. Its chat window
 * keeps every message it was sent.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.permissions.PermissibleBase;

public class Player implements OfflinePlayer, CommandSender {
	
	private final Server server;
	private final String name;
	private final UUID uniqueId;
	private final List<String> messages = new ArrayList<String>();
	
	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
		// Offline-mode servers derive the UUID from the name this way.
		this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}
	
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return name;
	}
	
	public UUID getUniqueId() {
		return uniqueId;
	}
	
	public boolean isOp() {
		return server.isOperator(name);
	}
	
	public boolean hasPlayedBefore() {
		return server.getOfflinePlayer(uniqueId) != null;
	}
	
	public boolean hasPermission(String permission) {
		return new PermissibleBase(this).hasPermission(permission);
	}
	
	public void sendMessage(String message) {
		messages.add(message);
		System.out.println("[" + name + "] " + message);
	}
	
	/** Everything this player was sent, oldest first. */
	public List<String> getMessages() {
		return messages;
	}
	
	/** Says a line in public chat, or runs it as a command when it starts with "/". */
	public void chat(String text) {
		// Unlike Bukkit, no player is sent the chat line, and a listener cannot stop the command
		// from running.
		if (text.startsWith("/")) {
			server.getPluginManager().callEvent(new PlayerCommandPreprocessEvent(this, text));
			server.dispatchCommand(this, text.substring(1));
		} else {
			System.out.println("<" + name + "> " + text);
			server.getPluginManager().callEvent(new AsyncPlayerChatEvent(this, text));
		}
	}

}
