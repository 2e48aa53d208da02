/*
 * Sets up the plugin when the server enables it: adds config defaults, writes a config file if
 * none exists, and copies the settings into static fields that the listeners and recording code
 * read. It then registers the chat, quit and command listeners and the record command. These
 * fields are filled only here, so every other class relies on onEnable having run first.
 */
package com.Zensafen.ChatRec.Core;

import com.Zensafen.ChatRec.Commands.SamRecordChatCmd;
import com.Zensafen.ChatRec.Events.PlayerChatListener;
import com.Zensafen.ChatRec.Events.PlayerQuitListener;
import com.Zensafen.ChatRec.Events.PlayerUseCommandListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin{
	
	/**
	 * Set at the start of onEnable; other classes copy it into their own static field when they
	 * load.
	 */
	public static Main plugin;
	public static String SafePrefix = "§8[§cRecorder§8]§f: ";
	
	/**
	 * CacheSize caps the shared chat-context list; RecordSize caps the lines in each recording,
	 * header line included.
	 */
	public static int RecordSize, CacheSize, FileLimit;
	public static List<String> MessageCmds;
	public static String SamFolder;
	public static boolean SamInstalled;
	
	public void onDisable() { 
		
	}
	
	public void onEnable() {
		plugin = this;
		// Recordings are stored in a Samaritan folder beside this plugin's own data folder.
		SamFolder = plugin.getDataFolder().getParent() + "/Samaritan";
		
		FileConfiguration config = this.getConfig();
		config.addDefault("ChatCacheSize", 5);
		config.addDefault("RecordMaxLines", 20);
		config.addDefault("FileLimit", -1);
		List<String> cmds = new ArrayList<String>();
		cmds.add("msg"); cmds.add("m");
		cmds.add("tell"); cmds.add("message");
		cmds.add("pm");
		
		config.addDefault("MessageCommands", cmds);
		
		getLogger().info("Scanning for Samaritan core...");
		if(plugin.getServer().getPluginManager().getPlugin("Samaritan") == null) {
			getLogger().info("No Samaritan Core found. Samaritan can help you with grief prevention using the data in this plugin. Consider downloading it.");
			SamInstalled = false;
		} else {
			getLogger().info("Samaritan core found and connected.");
			SamInstalled = true;
		} if(!new File(plugin.getDataFolder() + "/config.yml").exists()) {
			config.options().copyDefaults(true);
			saveDefaultConfig();
			getLogger().info("Created a config file.");
		}
		
		// Read once here; Bukkit falls back to the added defaults for any key the file lacks.
		CacheSize = config.getInt("ChatCacheSize");
		RecordSize = config.getInt("RecordMaxLines");
		FileLimit = config.getInt("FileLimit");
		MessageCmds = config.getStringList("MessageCommands");
		
		getServer().getPluginManager().registerEvents(new PlayerChatListener(), this);
		getServer().getPluginManager().registerEvents(new PlayerQuitListener(), this);
		getServer().getPluginManager().registerEvents(new PlayerUseCommandListener(), this);
		this.getServer().getPluginCommand("record").setExecutor(new SamRecordChatCmd());
	}
	
}
