/*
 * Stand-in for the Bukkit API, not the real one: permission checks for an operator or non-operator.
 */
package org.bukkit.permissions;

public class PermissibleBase {
	
	private final ServerOperator operator;
	
	public PermissibleBase(ServerOperator operator) {
		this.operator = operator;
	}
	
	/**
	 * No plug-in here declares its permissions, and Bukkit grants a permission nobody declared to
	 * operators only.
	 */
	public boolean hasPermission(String name) {
		return operator.isOp();
	}

}
