/*
 * Stand-in for the Bukkit API, not the real one: loads plug-ins from folders holding their
 * plugin.yml, keeps their commands and passes events to their listeners.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
	
	private final Server server;
	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
	/** Commands by lower-case name and alias. */
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<Map.Entry<Listener, Method>>();
	
	public PluginManager(Server server) {
		this.server = server;
	}
	
	/** Loads the plug-in whose plugin.yml is in this folder; its main class comes from the classpath. */
	@SuppressWarnings("unchecked")
	public JavaPlugin loadPlugin(File folder) throws IOException, ReflectiveOperationException {
		Map<String, Object> description;
		try (InputStream in = new FileInputStream(new File(folder, "plugin.yml"))) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		// Bukkit loads each plug-in's classes from its own jar through a separate class loader;
		// this stub takes the main class from the test's classpath, so the folder only supplies
		// plugin.yml.
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(server, name, folder, new File(server.getPluginsFolder(), name));
		plugins.put(name, plugin);
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		if (declared != null) {
			for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
				Map<String, Object> properties = entry.getValue() == null ? new HashMap<String, Object>() : entry.getValue();
				PluginCommand command = new PluginCommand((String) properties.get("usage"));
				commands.put(entry.getKey().toLowerCase(), command);
				if (properties.get("aliases") != null) {
					for (String alias : (List<String>) properties.get("aliases")) {
						commands.put(alias.toLowerCase(), command);
					}
				}
			}
		}
		return plugin;
	}
	
	public void enablePlugins() {
		for (JavaPlugin plugin : plugins.values()) {
			plugin.onEnable();
		}
	}
	
	public void disablePlugins() {
		for (JavaPlugin plugin : plugins.values()) {
			plugin.onDisable();
		}
	}
	
	public JavaPlugin getPlugin(String name) {
		return plugins.get(name);
	}
	
	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase());
	}
	
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.add(new SimpleEntry<Listener, Method>(listener, method));
			}
		}
	}
	
	/** Passes the event to every handler that takes its type. */
	public void callEvent(Object event) {
		for (Map.Entry<Listener, Method> handler : handlers) {
			if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
				try {
					// Bukkit logs an exception thrown by a handler and goes on to the next
					// handler; this stub rethrows it and stops the call.
					handler.getValue().invoke(handler.getKey(), event);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException("Could not pass event " + event.getClass().getSimpleName(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

}
