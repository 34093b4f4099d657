/*
 * Stand-in for the IDE's debug plug-in: the build configuration and the MCU of a debug launch.
 * A launch that names a project has a build configuration, whose MCU TargetHelper gives.
 */
package com.st.stm32cube.ide.mcu.debug;

import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.util.Optional;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MCUDebugPlugin {
	public static IConfiguration getConfigFromDebugLaunch(ILaunchConfiguration config) throws CoreException {
		String project = config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return project.isEmpty() ? null : new IConfiguration() {
		};
	}

	public static Optional<Mcu> getMcuFromConfig(ILaunchConfiguration config) {
		try {
			IConfiguration buildConfig = getConfigFromDebugLaunch(config);
			return Optional.ofNullable(buildConfig == null ? null : TargetHelper.getMcu(buildConfig));
		} catch (CoreException e) {
			return Optional.empty();
		}
	}
}
