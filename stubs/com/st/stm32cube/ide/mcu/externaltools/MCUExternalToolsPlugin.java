/*
 * Stand-in for the IDE's external tools plug-in: the J-Link install folder is the system property
 * jlink.location, and its GDB server binary is JLinkGDBServerCLExe (JLinkGDBServerCL.exe on
 * Windows).
 */
package com.st.stm32cube.ide.mcu.externaltools;

import java.io.IOException;
import java.net.URISyntaxException;

public class MCUExternalToolsPlugin {
	public static String getGdbServerLocation(String toolId)
			throws IOException, InterruptedException, URISyntaxException {
		String location = System.getProperty("jlink.location"); //$NON-NLS-1$
		if (location == null) {
			throw new IOException("No location set for " + toolId + " (system property jlink.location)"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return location;
	}

	public static String getBinaryName(String toolId) {
		return System.getProperty("os.name").startsWith("Windows") ? "JLinkGDBServerCL.exe" : "JLinkGDBServerCLExe"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
