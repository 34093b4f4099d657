/*
 * Starts an Equinox framework and the plug-in's Activator, gives a launch configuration a project
 * name and the hardware's defaults, and hosts JLinkDebugHardware's controls in an SWT shell
 * through an IDebuggerTab. The SWT event loop runs until the window closes. The display, the
 * Activator and the framework then stop in the reverse order of starting. Each press of Debug runs
 * debug on that same configuration.
 */
package com.st.stm32cube.ide.mcu.debug.jlink.example;

import com.st.stm32cube.ide.mcu.debug.jlink.Activator;
import com.st.stm32cube.ide.mcu.debug.jlink.JLinkDebugHardware;
import com.st.stm32cube.ide.mcu.debug.launch.ui.IDebuggerTab;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import standin.LaunchConfigurationStandIn;
import standin.ProbeStandIn;

/**
 * Does the IDE's part for the J-Link debug hardware: starts the plug-in, makes a launch
 * configuration, shows the J-Link tab in a window, and on "Debug" prints what a debug launch
 * would start and send.
 */
public class JLinkDebugExample {

	public static void main(String[] args) throws Exception {
		Framework framework = new EquinoxFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory("jlink-osgi").toString()));
		framework.start();
		Activator activator = new Activator();
		// Activator.getDefault() returns null until start has run, so the plug-in is started
		// before any call on the hardware.
		activator.start(framework.getBundleContext());

		ILaunchConfigurationWorkingCopy config = LaunchConfigurationStandIn.create();
		// Set ahead of setDefaults, the same order the test's createTab keeps before it checks the
		// derived device name.
		config.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "example");
		JLinkDebugHardware hardware = new JLinkDebugHardware();
		hardware.setDefaults(config);

		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("J-Link debug configuration");
		shell.setLayout(new GridLayout());
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout());
		// The hardware reports edits through this tab. The changed field is set only while
		// performPageUpdate is true, and setPerformPageUpdate switches that flag.
		hardware.createControl(composite, new IDebuggerTab() {
			private boolean performPageUpdate = true;
			@SuppressWarnings("unused")
			private boolean changed;

			@Override
			public void setPerformPageUpdate(boolean performPageUpdate) {
				this.performPageUpdate = performPageUpdate;
			}

			@Override
			public void updateLaunchConfigurationDialog() {
				if (performPageUpdate) {
					changed = true;
				}
			}
		});
		// These three calls work on the controls that createControl made, so they must come after
		// it.
		hardware.initializeFrom(config);
		hardware.initGUI();
		hardware.connectionModeChanged(hardware.getAutoStartDefault());

		Button debug = new Button(shell, SWT.PUSH);
		debug.setText("Debug");
		debug.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					debug(hardware, config, display);
				} catch (CoreException ex) {
					System.out.println(ex.getMessage());
				}
			}
		});
		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			// A RuntimeException from a handler is printed instead of ending the loop, so the
			// shutdown steps below still run.
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
		display.dispose();
		// The Activator stops before the framework whose bundle context it was given;
		// waitForStop(0) waits with no time limit.
		activator.stop(framework.getBundleContext());
		framework.stop();
		framework.waitForStop(0);
	}

	/**
	 * Applies the tab to config first, so the server arguments, the port and the SWV switch read
	 * afterwards match what the window shows.
	 */
	private static void debug(JLinkDebugHardware hardware, ILaunchConfigurationWorkingCopy config, Display display)
			throws CoreException {
		hardware.performApply(config);
		List<String> server = new ArrayList<>();
		server.add(hardware.getServerInstallLocation());
		server.addAll(hardware.getServerStartArguments(config, "debug"));
		System.out.println(String.join(" ", server));
		System.out.println(hardware.getServerWorkingDir());
		List<String> commands = new ArrayList<>();
		// The port attribute falls back to 0 when unset; doRemote adds one line of the form target
		// remote localhost:port.
		hardware.doRemote("localhost", config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", 0), commands);
		hardware.doReset(config, commands);
		hardware.doSystemResetAndHalt(commands);
		// trim drops the line separator that doReset appends to monitor reset under the default
		// strategy.
		commands.forEach(command -> System.out.println(command.trim()));
		if (config.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.enable_swv", false)) {
			// Long.getLong reads system properties; unless both are set, the probe is made with no
			// arguments.
			Long swoBase = Long.getLong("probe.swo.base");
			Long minDivider = Long.getLong("probe.swo.mindiv");
			ProbeStandIn probe = swoBase == null || minDivider == null ? new ProbeStandIn()
					: new ProbeStandIn(swoBase, minDivider);
			// The session and the monitor both run their tasks through display::asyncExec, so
			// handleCompleted prints the outcome later, on the UI thread, from the event loop in
			// main.
			hardware.createSWVsession(config, probe, new DsfSession(display::asyncExec),
					new RequestMonitor(display::asyncExec, null) {
						@Override
						protected void handleCompleted() {
							System.out.println(getStatus().isOK() ? "SWV started" : getStatus().getMessage());
						}
					});
		}
	}
}
