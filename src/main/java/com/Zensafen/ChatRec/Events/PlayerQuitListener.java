/*
 * Drops a player's active recording when they leave, so it is discarded without being saved.
 */
package com.Zensafen.ChatRec.Events;

import com.Zensafen.ChatRec.Record.RecordInstance;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {
	
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		RecordInstance.Recorders.remove(event.getPlayer().getUniqueId());
	}

}
