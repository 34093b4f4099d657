/*
 * Stand-in for CDT's CLICommand, which no registry serves: a command that holds one GDB CLI line.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.command.ICommand;

public class CLICommand<V> implements ICommand<V> {
	private final String operation;

	public CLICommand(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}
}
