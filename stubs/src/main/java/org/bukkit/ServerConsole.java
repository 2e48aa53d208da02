/*
 * Console of the stand-in server, not part of the Bukkit API: loads the plug-in folders given as
 * arguments (target/classes when none are) into a server in target/server, then reads standard
 * input line by line:
 *   NAME: TEXT    player NAME joins if not online and says TEXT (a command when it starts with /)
 *   op NAME, deop NAME, kick NAME
 *   anything else is run as a console command.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;

public class ServerConsole {
	
	public static void main(String[] args) throws Exception {
		// Log lines as "[plug-in name] message", as a server console shows them.
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
		Server server = new Server(new File("target/server"));
		for (String folder : args.length > 0 ? args : new String[] {"target/classes"}) {
			server.getPluginManager().loadPlugin(new File(folder));
		}
		server.getPluginManager().enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				run(server, line.trim());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		server.shutdown();
	}
	
	private static void run(Server server, String line) {
		int colon = line.indexOf(": ");
		String[] words = line.split(" ");
		if (colon > 0 && !line.substring(0, colon).contains(" ")) {
			server.join(line.substring(0, colon)).chat(line.substring(colon + 2));
		} else if (words.length == 2 && (words[0].equals("op") || words[0].equals("deop"))) {
			server.setOperator(words[1], words[0].equals("op"));
			server.getConsoleSender().sendMessage(words[1] + (words[0].equals("op") ? " is" : " is no longer") + " a server operator");
		} else if (words.length == 2 && words[0].equals("kick")) {
			Player player = server.getPlayerExact(words[1]);
			if (player != null) {
				server.quit(player);
			}
		} else if (!line.isEmpty()) {
			server.dispatchCommand(server.getConsoleSender(), line);
		}
	}

}
