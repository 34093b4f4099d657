/*
 * Stand-in for CDT's MIInfo, which no registry serves: the result of an MI command.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIInfo {
	private final MIOutput output;

	public MIInfo(MIOutput output) {
		this.output = output;
	}

	public MIOutput getMIOutput() {
		return output;
	}
}
