/*
 * Stand-in for CDT's MIOutput, which no registry serves: GDB's output to one command.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIOutput {
	private final MIOOBRecord[] oobRecords;

	public MIOutput(MIOOBRecord[] oobRecords) {
		this.oobRecords = oobRecords;
	}

	public MIOOBRecord[] getMIOOBRecords() {
		return oobRecords;
	}
}
