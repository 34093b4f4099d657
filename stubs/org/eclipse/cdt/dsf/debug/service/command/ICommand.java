/*
 * Stand-in for CDT's DSF ICommand, which no registry serves: a command to the debugger whose
 * result is of type V.
 */
package org.eclipse.cdt.dsf.debug.service.command;

public interface ICommand<V> {
}
