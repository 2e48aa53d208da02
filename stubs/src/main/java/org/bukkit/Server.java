/*
 * Stand-in for the Bukkit server, not the real one: a server folder whose plugins/<name> is each
 * plug-in's data folder, players who join and quit, the operator list, a console and commands.
 */
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;

public class Server {
	
	private final File folder;
	private final PluginManager pluginManager = new PluginManager(this);
	/** Everyone who has ever joined, by UUID. */
	private final Map<UUID, Player> players = new LinkedHashMap<UUID, Player>();
	private final List<Player> online = new ArrayList<Player>();
	/** Operator names in lower case, as an ops list keeps them. */
	private final Set<String> operators = new HashSet<String>();
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			System.out.println("[console] " + message);
		}
		
		public boolean hasPermission(String name) {
			return true;
		}
	};
	
	public Server(File folder) {
		this.folder = folder;
		Bukkit.setServer(this);
	}
	
	public File getPluginsFolder() {
		return new File(folder, "plugins");
	}
	
	public PluginManager getPluginManager() {
		return pluginManager;
	}
	
	public PluginCommand getPluginCommand(String name) {
		return pluginManager.getCommand(name);
	}
	
	public CommandSender getConsoleSender() {
		return console;
	}
	
	public boolean isOperator(String name) {
		return operators.contains(name.toLowerCase());
	}
	
	public void setOperator(String name, boolean operator) {
		if (operator) {
			operators.add(name.toLowerCase());
		} else {
			operators.remove(name.toLowerCase());
		}
	}
	
	/** The player of that name comes online, if not online yet. */
	public Player join(String name) {
		Player player = getPlayerExact(name);
		if (player == null) {
			player = new Player(this, name);
			if (players.containsKey(player.getUniqueId())) {
				player = players.get(player.getUniqueId());
			}
			players.put(player.getUniqueId(), player);
			online.add(player);
			System.out.println(name + " joined the game");
		}
		return player;
	}
	
	public void quit(Player player) {
		if (online.contains(player)) {
			pluginManager.callEvent(new PlayerQuitEvent(player));
			online.remove(player);
			System.out.println(player.getName() + " left the game");
		}
	}
	
	/** Every player leaves, then the plug-ins are disabled. */
	public void shutdown() {
		for (Player player : getOnlinePlayers()) {
			quit(player);
		}
		pluginManager.disablePlugins();
	}
	
	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<Player>(online);
	}
	
	public Player getPlayer(UUID id) {
		Player player = players.get(id);
		return online.contains(player) ? player : null;
	}
	
	/** The online player of that name, else the one with the shortest name it begins, ignoring case, or null. */
	public Player getPlayer(String name) {
		Player found = getPlayerExact(name);
		if (found == null) {
			for (Player player : online) {
				if (player.getName().toLowerCase().startsWith(name.toLowerCase())
						&& (found == null || player.getName().length() < found.getName().length())) {
					found = player;
				}
			}
		}
		return found;
	}
	
	/** The online player of that name, ignoring case, or null. */
	public Player getPlayerExact(String name) {
		for (Player player : online) {
			if (player.getName().equalsIgnoreCase(name)) return player;
		}
		return null;
	}
	
	/** A player who has joined before, or null. */
	public OfflinePlayer getOfflinePlayer(UUID id) {
		return players.get(id);
	}
	
	/** A player who has joined before under that name, ignoring case, or else a new one. */
	public OfflinePlayer getOfflinePlayer(String name) {
		for (Player player : players.values()) {
			if (player.getName().equalsIgnoreCase(name)) return player;
		}
		return new Player(this, name);
	}
	
	public OfflinePlayer[] getOfflinePlayers() {
		return players.values().toArray(new OfflinePlayer[0]);
	}
	
	/** Runs a command line, without its "/", as Bukkit does for players and the console. */
	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.split(" ");
		PluginCommand command = getPluginCommand(words[0]);
		if (command == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return false;
		}
		// The executor runs with no check of a permission set in plugin.yml, which Bukkit tests
		// first.
		if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.getUsage().replace("<command>", words[0]));
		}
		return true;
	}

}
