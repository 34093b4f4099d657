/*
 * Stand-in for CDT's MIOOBRecord, which no registry serves: an out-of-band record of GDB's output.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public interface MIOOBRecord {
}
