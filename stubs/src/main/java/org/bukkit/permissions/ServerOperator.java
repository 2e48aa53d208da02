/*
 * Stand-in for the Bukkit API, not the real one: whatever can be a server operator.
 */
package org.bukkit.permissions;

public interface ServerOperator {
	
	boolean isOp();

}
