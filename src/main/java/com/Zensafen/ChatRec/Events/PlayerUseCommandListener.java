package com.Zensafen.ChatRec.Events;

import com.Zensafen.ChatRec.Core.Main;
import com.Zensafen.ChatRec.Record.RecordInstance;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class PlayerUseCommandListener implements Listener {
	
	public static Main plugin = Main.plugin;
	
	public boolean isMessageCommand(String s) {
		for(String m : Main.MessageCmds) {
			// Namespace prefixes are stripped from the configured entries so "essentials:msg"
			// matches a typed "msg".
			m = m.replace("bukkit:", "").replace("essentials:", "");
			String[] split = s.substring(s.indexOf("/")+1).split(" ");
			// Strip a leading "e" so aliases like "emsg" match "msg"
			if(split[0].startsWith("e")) {
				split[0] = split[0].substring(1, split[0].length());
			}
			if(split[0].equalsIgnoreCase(m)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * p1 sends the command and p2 records. The second word of the command is taken as the target.
	 * It matches when p1 is p2 and the target is online, or by substring of p2's name or display
	 * name, so "/msg al" matches "alex". A command with no argument never matches.
	 */
	public boolean isPMing(Player p1, Player p2, String message) {
		message = message.toLowerCase();
		
		String p2n = p2.getName().toLowerCase();
		String p2dn = p2.getDisplayName().toLowerCase();
		
		String[] sentto = message.split(" ");
		if(sentto.length < 2) {
			return false;
		}
		String m = sentto[1];
		
		if(p1.getUniqueId().equals(p2.getUniqueId()) && Bukkit.getPlayer(m) != null) {
			return true;
		}
		if(p2n.contains(m) || p2dn.contains(m)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Substring matching as in isPMing; p1 is checked first, so it wins when both names contain
	 * the argument. Otherwise the target is the online player the server finds by that name.
	 */
	public Player getTo(Player p1, Player p2, String message) {
		message = message.toLowerCase();
		
		String p1n = p1.getName().toLowerCase();
		String p2n = p2.getName().toLowerCase();
		String p1dn = p1.getDisplayName().toLowerCase();
		String p2dn = p2.getDisplayName().toLowerCase();
		
		
		String[] sentto = message.split(" ");
		String m = sentto[1];
		
		if(p1n.contains(m) || p1dn.contains(m)) {
			return p1;
		}
		if(p2n.contains(m) || p2dn.contains(m)) {
			return p2;
		}
		return Bukkit.getPlayer(m);
	}
	
	@EventHandler
	public void onPlayerUseCommand(PlayerCommandPreprocessEvent event) {
		// A private message is recorded only when the recording player is its sender or its
		// target.
		if(isMessageCommand(event.getMessage())) {
			Player p = event.getPlayer();
			for(Map.Entry<UUID, RecordInstance> entry : RecordInstance.Recorders.entrySet()) {
				if(isPMing(p, Bukkit.getPlayer(entry.getKey()), event.getMessage())) {
					String color = "§r";
					if(p.getUniqueId().equals(entry.getKey())) {
						color = "§a";
					}
					
					
					entry.getValue().addMessage(color + p.getName() + "§r", "§r§6[§f" + p.getName() + " §e->§f " + getTo(p, Bukkit.getPlayer(entry.getKey()), event.getMessage()).getName() + "§6] " + event.getMessage());
				}
			}
		}
	}

}
