/*
 * Stand-in for CDT's IGDBControl, which no registry serves: the service that queues commands to
 * GDB.
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;

/**
 * queueCommand returns void here; in CDT it returns an ICommandToken.
 */
public interface IGDBControl {
	CommandFactory getCommandFactory();

	Object getContext();

	<V> void queueCommand(ICommand<V> command, DataRequestMonitor<V> rm);
}
