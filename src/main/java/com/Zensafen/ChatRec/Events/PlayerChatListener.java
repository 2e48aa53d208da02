package com.Zensafen.ChatRec.Events;

import com.Zensafen.ChatRec.Core.Main;
import com.Zensafen.ChatRec.Record.RecordInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PlayerChatListener implements Listener {
	
	public static Main plugin = Main.plugin;
	public static List<String> ChatContext = new ArrayList<String>();
	
	// Chat events come on their own threads, so they are handled one at a time.
	@EventHandler
	public synchronized void onPlayerChat(AsyncPlayerChatEvent event) {
		Player p = event.getPlayer();
		this.updateCC(p.getName(), event.getMessage());
		
		// Every active recording gets every public chat line; the recorder's own lines are tagged
		// green. The loop runs over a copy, as a full recording is removed from Recorders in it.
		for(Map.Entry<UUID, RecordInstance> entry : new HashMap<UUID, RecordInstance>(RecordInstance.Recorders).entrySet()) {
			String color = "§r";
			if(p.getUniqueId().equals(entry.getKey())) {
				color = "§a";
			}
			boolean added = entry.getValue().addMessage(color + p.getName() + "§r", event.getMessage());
			// A full recording is saved and its owner is told the file name, or that saving failed.
			if(!added) {
				if(entry.getValue().stopRecording()) {
					Bukkit.getPlayer(entry.getKey()).sendMessage(Main.SafePrefix + "§cMax chat limit reached. §6Your file has been saved as \"" + entry.getValue().getFilename() + "\"");
				} else {
					Bukkit.getPlayer(entry.getKey()).sendMessage(Main.SafePrefix + "§cMax chat limit reached. §4ERROR: §6Your recording could not be saved.");
				}
			}
			// Anyone who speaks while a recording runs is listed as a participant.
			entry.getValue().addParticipant(p.getUniqueId(), p.getName());
		}
	}
	
	// Keeps the most recent chat lines as context for new recordings
	private void updateCC(String name, String message) {
		// Keeps at most CacheSize lines. With CacheSize 5, the sixth line drops the oldest. A size
		// of 0 or less still keeps one line.
		if(!ChatContext.isEmpty() && ChatContext.size() >= Main.CacheSize) {
			ChatContext.remove(0);
		}
		ChatContext.add("§8[§7" + name + "§8] §7" + message);
	}

}
