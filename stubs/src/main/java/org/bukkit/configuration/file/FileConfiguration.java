/*
 * Stand-in for the Bukkit API, not the real one: the top-level keys of a YAML file, over defaults.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Map<String, Object> defaults = new HashMap<String, Object>();
	
	/** The file's values, or none when there is no such file. */
	public static FileConfiguration load(File file) {
		FileConfiguration config = new FileConfiguration();
		if (file.exists()) {
			// A read or YAML error throws here; Bukkit's YamlConfiguration.loadConfiguration logs
			// it and returns the configuration.
			try (InputStream in = new FileInputStream(file)) {
				Map<String, Object> read = new Yaml().load(in);
				if (read != null) {
					config.values.putAll(read);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return config;
	}
	
	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}
	
	/** Bukkit keeps these options apart; here they are the configuration itself. */
	public FileConfiguration options() {
		return this;
	}
	
	/** Copying defaults matters only when the configuration is saved, which this stand-in never does. */
	public FileConfiguration copyDefaults(boolean value) {
		return this;
	}
	
	/** The value as a whole number, 0 when it is none. */
	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
	
	/** The list's items as text, an empty list when the value is no list. */
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		if (get(path) instanceof List) {
			for (Object item : (List<?>) get(path)) {
				list.add(String.valueOf(item));
			}
		}
		return list;
	}
	
	private Object get(String path) {
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}

}
