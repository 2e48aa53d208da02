/*
 * Stand-in for the Bukkit API, not the real one: the base of a plug-in, with its data folder and
 * config.yml.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {
	
	private Server server;
	private String name;
	/** The folder the plug-in was loaded from, holding its plugin.yml and default config.yml. */
	private File source;
	private File dataFolder;
	private FileConfiguration config;
	
	/** Called by the PluginManager that loads the plug-in, before it is enabled. */
	public final void init(Server server, String name, File source, File dataFolder) {
		this.server = server;
		this.name = name;
		this.source = source;
		this.dataFolder = dataFolder;
	}
	
	public void onEnable() {
	}
	
	public void onDisable() {
	}
	
	public Server getServer() {
		return server;
	}
	
	public File getDataFolder() {
		return dataFolder;
	}
	
	public Logger getLogger() {
		// A plain logger by name in this stub; Bukkit gives a PluginLogger prefixing messages with
		// the plug-in's name.
		return Logger.getLogger(name);
	}
	
	/** The data folder's config.yml when there is one, over the defaults added to it. */
	public FileConfiguration getConfig() {
		if (config == null) {
			config = FileConfiguration.load(new File(dataFolder, "config.yml"));
		}
		return config;
	}
	
	/** Copies the plug-in's own config.yml into the data folder, unless one is there. */
	public void saveDefaultConfig() {
		File target = new File(dataFolder, "config.yml");
		if (!target.exists()) {
			try {
				FileUtils.copyFile(new File(source, "config.yml"), target);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

}
