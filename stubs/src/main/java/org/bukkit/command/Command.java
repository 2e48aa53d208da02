/*
 * Stand-in for the Bukkit API, not the real one: a command with its usage text.
 */
package org.bukkit.command;

public class Command {
	
	private final String usage;
	
	protected Command(String usage) {
		// Bukkit's usage for a command that gives none
		this.usage = usage == null ? "/<command>" : usage;
	}
	
	public String getUsage() {
		return usage;
	}

}
