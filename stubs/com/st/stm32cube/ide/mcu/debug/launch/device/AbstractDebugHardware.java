/*
 * Stand-in for the IDE's base class of debug hardware: the methods that the IDE calls on a debug
 * hardware, and the helpers that it gives it.
 */
package com.st.stm32cube.ide.mcu.debug.launch.device;

import com.st.stm32cube.ide.mcu.debug.launch.DebugFeatureEnum;
import com.st.stm32cube.ide.mcu.debug.launch.ui.IDebuggerTab;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractDebugHardware {
	private IDebuggerTab debuggerTab;

	public abstract void doRemote(String ip, int port, Collection<String> commands);

	public abstract String getDefaultPortNumber();

	public abstract void doReset(Collection<String> commands);

	public abstract void doReset(ILaunchConfiguration configuration, Collection<String> commands) throws CoreException;

	public abstract String getServerInstallLocation() throws CoreException;

	public abstract void doSystemResetAndHalt(Collection<String> commands);

	public abstract String getServerWorkingDir() throws CoreException;

	public abstract List<String> getServerStartArguments(ILaunchConfiguration configuration, String launchMode)
			throws CoreException;

	public abstract boolean getAutoStartDefault();

	public abstract Map<String, String> getServerStartEnvironment();

	public abstract void createSWVsession(ILaunchConfiguration config, IGDBControl commandControl, DsfSession session,
			RequestMonitor requestMonitor) throws CoreException;

	public abstract void connectionModeChanged(boolean autoStartServer);

	public abstract void initGUI();

	public abstract Composite getControl();

	public abstract void initializeFrom(ILaunchConfiguration configuration);

	public abstract void performApply(ILaunchConfigurationWorkingCopy configuration);

	public abstract void setDefaults(ILaunchConfigurationWorkingCopy configuration);

	public abstract boolean isDebugFeatureSupported(DebugFeatureEnum debugFeature);

	public void createControl(Composite parent, IDebuggerTab dt) {
		debuggerTab = dt;
	}

	protected IDebuggerTab getDebuggerTab() {
		return debuggerTab;
	}

	protected void updateLaunchDialog() {
		debuggerTab.updateLaunchConfigurationDialog();
	}

	protected void addCmd(Collection<String> commands, String cmd) {
		commands.add(cmd);
	}

	protected String getProjectName(ILaunchConfiguration config) {
		try {
			return config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			return ""; //$NON-NLS-1$
		}
	}
}
