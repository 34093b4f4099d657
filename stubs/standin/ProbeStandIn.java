/*
 * Stand-in for GDB connected to a J-Link probe, which can't run here. It answers the SWO packets
 * sent through "maintenance packet" as GDB prints them: GetSpeedInfo with the probe's SWO base
 * frequency and minimum divider in hex, start with OK. A probe made without SWV sends no answer.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class ProbeStandIn implements IGDBControl {
	private static final String PACKET = "maintenance packet "; //$NON-NLS-1$
	private final boolean swv;
	private final long swoBase;
	private final long minDivider;
	/** The packets sent to the probe, in order. */
	public final List<String> packets = new ArrayList<>();

	/** A probe without SWV. */
	public ProbeStandIn() {
		this(false, 0, 0);
	}

	public ProbeStandIn(long swoBase, long minDivider) {
		this(true, swoBase, minDivider);
	}

	private ProbeStandIn(boolean swv, long swoBase, long minDivider) {
		this.swv = swv;
		this.swoBase = swoBase;
		this.minDivider = minDivider;
	}

	@Override
	public CommandFactory getCommandFactory() {
		return new CommandFactory();
	}

	@Override
	public Object getContext() {
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <V> void queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		String line = ((CLICommand<V>) command).getOperation();
		// Any other command throws here, though GDB would run it.
		if (!line.startsWith(PACKET)) {
			throw new UnsupportedOperationException(line);
		}
		String packet = line.substring(PACKET.length());
		packets.add(packet);
		List<MIOOBRecord> records = new ArrayList<>();
		records.add(new MIConsoleStreamOutput("sending: \"" + packet + "\"\n")); //$NON-NLS-1$ //$NON-NLS-2$
		if (swv) {
			String answer = ""; //$NON-NLS-1$
			if (packet.startsWith("qSeggerSWO:GetSpeedInfo")) { //$NON-NLS-1$
				answer = Long.toHexString(swoBase) + "," + Long.toHexString(minDivider); //$NON-NLS-1$
			} else if (packet.startsWith("qSeggerSWO:start:")) { //$NON-NLS-1$
				answer = "OK"; //$NON-NLS-1$
			}
			records.add(new MIConsoleStreamOutput("received: \"" + answer + "\"\n")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		rm.setData((V) new MIInfo(new MIOutput(records.toArray(new MIOOBRecord[0]))));
		// This completes at once on the caller's thread; GDB's control answers later, on the
		// session executor.
		rm.done();
	}
}
