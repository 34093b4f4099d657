/*
 * Stand-in for CDT's MI CommandFactory, which no registry serves: makes the GDB commands that the
 * plug-in sends.
 */
package org.eclipse.cdt.dsf.mi.service.command;

import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CommandFactory {
	public ICommand<MIInfo> createCLIMaintenance(Object context, String param) {
		return new CLICommand<>("maintenance " + param);
	}
}
