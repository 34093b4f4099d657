/*
 * Stand-in for the IDE's debug hardware helpers: the SWV prescaler within a tolerance, which MCUs
 * have SWV, and the IDE's SWV viewer, here a line printed with the session's clocks.
 */
package com.st.stm32cube.ide.mcu.debug.launch.export;

import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class HardwareDebugUtil {
	/** Cortex-M0 and M0+ families, which have no SWO pin. */
	private static final String[] NO_SWO_FAMILIES = {"STM32F0", "STM32G0", "STM32L0", "STM32C0"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Returns the CPU clock prescaler that gives swoClock within tolerance (a fraction of
	 * swoClock), or 0 when there is none.
	 */
	public static int getSwvPreScalerWithinTolerance(int cpuClock, int swoClock, double tolerance) {
		if (swoClock <= 0) {
			return 0;
		}
		long prescaler = Math.round((double) cpuClock / swoClock);
		if (prescaler >= 1 && Math.abs((double) cpuClock / prescaler - swoClock) <= tolerance * swoClock) {
			return (int) prescaler;
		}
		return 0;
	}

	public static boolean isSwvSupportedForMcu(Mcu mcu) {
		if (mcu == null || mcu.getName() == null) {
			return false;
		}
		for (String family : NO_SWO_FAMILIES) {
			if (mcu.getName().startsWith(family)) {
				return false;
			}
		}
		return true;
	}

	public static void createSWVsession(ILaunchConfiguration config, DsfSession session, int swoClock, int cpuClock,
			int traceDiv) throws CoreException {
		System.out.println(String.format("SWV session: SWO clock %d Hz, CPU clock %d Hz, prescaler %d, port %s", //$NON-NLS-1$
				swoClock, cpuClock, traceDiv,
				config.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_port", ""))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
