/*
 * Tests JLinkDebugHardware against a real Equinox framework and SWT display, both started once for
 * the class, with a temporary folder as the J-Link install named by the jlink.location property.
 * Each test gets a new hardware object and an empty launch configuration, sets attributes on it
 * and checks what comes out. The checks cover the GDB server arguments, the install paths, the GDB
 * commands, the packets sent to the probe, the line the SWV viewer prints, and the values a tab
 * built in the shared shell reads and writes. Several tests change one configuration step by step,
 * so each assertion depends on the attributes set above it.
 */
package com.st.stm32cube.ide.mcu.debug.jlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.debug.launch.DebugFeatureEnum;
import com.st.stm32cube.ide.mcu.debug.launch.ui.IDebuggerTab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import standin.LaunchConfigurationStandIn;
import standin.ProbeStandIn;

class JLinkDebugHardwareTest {
	private static final String LAUNCH = "com.st.stm32cube.ide.mcu.debug.launch.";
	private static final String JLINK = "com.st.stm32cube.ide.mcu.debug.jlink.";

	/**
	 * Static, so JUnit creates one folder before startPlugin and shares it with every test; the
	 * framework storage also lives inside it.
	 */
	@TempDir
	static Path jlinkLocation;
	private static Framework framework;
	private static Activator activator;
	private static Shell shell;

	/**
	 * With JUnit's default per-method lifecycle, each test starts from a new hardware object and
	 * an empty configuration.
	 */
	private final JLinkDebugHardware hardware = new JLinkDebugHardware();
	private final ILaunchConfigurationWorkingCopy config = LaunchConfigurationStandIn.create();

	@BeforeAll
	static void startPlugin() throws Exception {
		// The GDBServer folder and its FreeRTOS plug-in file must exist before any tab is built,
		// since rtosPluginFromTheJLinkInstall expects that file's full path after -rtos.
		Files.createDirectories(jlinkLocation.resolve("GDBServer"));
		Files.createFile(jlinkLocation.resolve("GDBServer/RTOSPlugin_FreeRTOS.so"));
		System.setProperty("jlink.location", jlinkLocation.toString());
		framework = new EquinoxFactory().newFramework(
				Map.of(Constants.FRAMEWORK_STORAGE, jlinkLocation.resolve("osgi").toString()));
		framework.start();
		activator = new Activator();
		activator.start(framework.getBundleContext());
		shell = new Shell(new Display());
	}

	@AfterAll
	static void stopPlugin() throws Exception {
		// Disposing the display also disposes the shared shell and every tab created in it.
		shell.getDisplay().dispose();
		activator.stop(framework.getBundleContext());
		framework.stop();
		framework.waitForStop(0);
	}

	private List<String> serverArguments() throws CoreException {
		return hardware.getServerStartArguments(config, "debug");
	}

	@Test
	void serverCommandLine() throws CoreException {
		// SWD with SWV on puts the swv_port value after -swoport, so port 2332 gives -if swd
		// -swoport 2332.
		config.setAttribute(LAUNCH + "swd_mode", true);
		config.setAttribute(LAUNCH + "enable_swv", true);
		config.setAttribute(LAUNCH + "swv_port", "2332");
		assertTrue(String.join(" ", serverArguments()).contains("-if swd -swoport 2332"));

		config.setAttribute(LAUNCH + "swd_mode", false);
		config.setAttribute(JLINK + "scan_chain_irpre", 5);
		config.setAttribute(JLINK + "scan_chain_pos", 2);
		// Scan chain values are ignored while scan_chain_auto keeps its default; only once it is
		// false do irpre 5 and position 2 appear as -jtagconf 5,2. The negative checks use
		// List.contains, which matches a whole argument, while the positive ones search the joined
		// line.
		assertFalse(serverArguments().contains("-jtagconf"));
		config.setAttribute(JLINK + "scan_chain_auto", false);
		assertTrue(String.join(" ", serverArguments()).contains("-jtagconf 5,2"));

		config.setAttribute(JLINK + "jlink_script_path", "/board.jlinkscript");
		// A script path alone adds nothing; jlink_script_used must also be true.
		assertFalse(serverArguments().contains("-jlinkscriptfile"));
		config.setAttribute(JLINK + "jlink_script_used", true);
		assertTrue(String.join(" ", serverArguments()).contains("-jlinkscriptfile /board.jlinkscript"));

		config.setAttribute(JLINK + "jlink_check_serial_number", true);
		// Checking the serial number with no number set adds no -select; the number 123 456 is
		// passed with its space removed, as USB=123456.
		assertFalse(serverArguments().contains("-select"));
		config.setAttribute(JLINK + "jlink_txt_serial_number", "123 456");
		assertTrue(String.join(" ", serverArguments()).contains("-select USB=123456"));

		// With verify_flash_download unset the line ends in -vd; set to false it ends in -novd.
		assertTrue(String.join(" ", serverArguments()).endsWith(" -vd"));
		config.setAttribute(LAUNCH + "verify_flash_download", false);
		assertTrue(String.join(" ", serverArguments()).endsWith(" -novd"));
	}

	@Test
	void serverLocationComesFromJLinkInstall() throws CoreException {
		// The server binary sits directly in the install folder, and the working folder is that
		// install folder itself.
		assertEquals(jlinkLocation.resolve("JLinkGDBServerCLExe").toString(), hardware.getServerInstallLocation());
		assertEquals(jlinkLocation.toString(), hardware.getServerWorkingDir());
		// With jlink.location cleared, both calls throw CoreException. The finally block puts the
		// property back, because test order is not fixed and later tests need it.
		System.clearProperty("jlink.location");
		try {
			assertThrows(CoreException.class, hardware::getServerInstallLocation);
			assertThrows(CoreException.class, hardware::getServerWorkingDir);
		} finally {
			System.setProperty("jlink.location", jlinkLocation.toString());
		}
	}

	@Test
	void gdbCommands() throws CoreException {
		List<String> commands = new ArrayList<>();
		hardware.doRemote("localhost", 2331, commands);
		assertEquals(List.of("target remote localhost:2331"), commands);

		commands.clear();
		// The default reset strategy adds monitor reset with the platform line separator. no_reset
		// and an unknown strategy both add nothing, so the list stays empty.
		hardware.doReset(config, commands);
		assertEquals(List.of("monitor reset" + System.lineSeparator()), commands);
		commands.clear();
		config.setAttribute(JLINK + "reset_strategy", "no_reset");
		hardware.doReset(config, commands);
		config.setAttribute(JLINK + "reset_strategy", "unknown");
		hardware.doReset(config, commands);
		assertEquals(List.of(), commands);

		// System reset and halt adds monitor reset with no line separator, onto the list left
		// empty above.
		hardware.doSystemResetAndHalt(commands);
		assertEquals(List.of("monitor reset"), commands);
	}

	/** Starts SWV on the probe and returns what the IDE's SWV viewer was opened with. */
	private String startSwv(ProbeStandIn probe, RequestMonitor monitor) throws CoreException {
		// The viewer's line is printed to System.out, so output is captured while the session
		// starts. The finally block restores the old stream even when createSWVsession throws, as
		// the last step of swvFailures makes it do.
		PrintStream out = System.out;
		ByteArrayOutputStream viewer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(viewer, true));
		try {
			// With Runnable::run as executor, tasks run at once on this thread, so the monitor's
			// status can be asserted as soon as this returns.
			hardware.createSWVsession(config, probe, new DsfSession(Runnable::run), monitor);
		} finally {
			System.setOut(out);
		}
		return viewer.toString().trim();
	}

	@Test
	void swvStartsThroughTheProbe() throws CoreException {
		// With no prescaler set, the first start asks the probe for speed info before starting.
		// The viewer then reports prescaler 1, with the SWO clock equal to the 8000000 Hz CPU
		// clock.
		ProbeStandIn probe = new ProbeStandIn(64000000, 4);
		RequestMonitor monitor = new RequestMonitor(Runnable::run, null);
		assertTrue(startSwv(probe, monitor).endsWith("SWV session: SWO clock 8000000 Hz, CPU clock 8000000 Hz, prescaler 1, port"));
		assertEquals(List.of("qSeggerSWO:GetSpeedInfo:0", "qSeggerSWO:start:0:7a1200"), probe.packets);
		assertTrue(monitor.getStatus().isOK());

		// Packets are cleared so that only the second start's packets are checked. With
		// swv_trace_div 4 the speed query is skipped and the SWO clock is 8000000 / 4 = 2000000
		// Hz.
		probe.packets.clear();
		config.setAttribute(LAUNCH + "swv_trace_div", "4");
		assertTrue(startSwv(probe, monitor).endsWith("SWV session: SWO clock 2000000 Hz, CPU clock 8000000 Hz, prescaler 4, port"));
		assertEquals(List.of("qSeggerSWO:start:0:1e8480"), probe.packets);
	}

	@Test
	void swvFailures() throws CoreException {
		// One monitor is reused, and each call overwrites its status. Attributes accumulate, so
		// the second and third calls both run with swv_trace_div 4.
		RequestMonitor monitor = new RequestMonitor(Runnable::run, null);
		// A probe made with no arguments fails in two ways, depending on the prescaler. Without
		// one, the target is reported as lacking SWV; with one, SWV cannot start.
		startSwv(new ProbeStandIn(), monitor);
		assertEquals("Target does not support SWV", monitor.getStatus().getMessage());

		config.setAttribute(LAUNCH + "swv_trace_div", "4");
		startSwv(new ProbeStandIn(), monitor);
		assertEquals("Could not start SWV", monitor.getStatus().getMessage());

		// A non-numeric core clock throws CoreException out of createSWVsession instead of failing
		// through the monitor.
		config.setAttribute(LAUNCH + "swv_trace_hclk", "8 MHz");
		assertThrows(CoreException.class, () -> startSwv(new ProbeStandIn(64000000, 4), monitor));
	}

	/**
	 * Sets mcu.name, which stays set for later tests, and the project before setDefaults, so the
	 * defaults follow that MCU. The tab's callbacks do nothing.
	 */
	private Composite createTab(String mcuName) {
		System.setProperty("mcu.name", mcuName);
		config.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "blinky");
		hardware.setDefaults(config);
		Composite tab = new Composite(shell, SWT.NONE);
		tab.setLayout(new GridLayout());
		hardware.createControl(tab, new IDebuggerTab() {
			@Override
			public void setPerformPageUpdate(boolean performPageUpdate) {
			}

			@Override
			public void updateLaunchConfigurationDialog() {
			}
		});
		return tab;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> match) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && match.test((T) child)) {
				return (T) child;
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void select(Button button) {
		// In SWT, setSelection alone sends no Selection event, so the listeners are notified by
		// hand, as a click would notify them. SWT makes a fresh Event for the null argument.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, null);
	}

	@Test
	void tabReadsAndWritesTheConfiguration() throws CoreException {
		// setDefaults derives the device from the MCU name: STM32F407VGTx gives STM32F407VG.
		Composite tab = createTab("STM32F407VGTx");
		assertEquals("STM32F407VG", config.getAttribute(JLINK + "device", ""));
		config.setAttribute(LAUNCH + "swd_mode", false);
		config.setAttribute(JLINK + "init_speed", "1000");
		config.setAttribute(JLINK + "jlink_check_serial_number", true);
		config.setAttribute(JLINK + "jlink_txt_serial_number", "600111");
		config.setAttribute(JLINK + "scan_chain_auto", false);
		config.setAttribute(JLINK + "scan_chain_pos", 3);
		config.setAttribute(JLINK + "jlink_script_used", true);
		config.setAttribute(JLINK + "jlink_script_path", "/board.jlinkscript");
		config.setAttribute(JLINK + "reset_strategy", "no_reset");
		// Reading the configuration into the tab and applying it to an empty one must give back
		// every listed attribute unchanged. The key is the assertion message, so a failure names
		// the attribute.
		hardware.initializeFrom(config);
		ILaunchConfigurationWorkingCopy applied = LaunchConfigurationStandIn.create();
		hardware.performApply(applied);
		for (String key : new String[] {LAUNCH + "swd_mode", JLINK + "init_speed", JLINK + "jlink_check_serial_number",
				JLINK + "jlink_txt_serial_number", JLINK + "scan_chain_auto", JLINK + "scan_chain_pos",
				JLINK + "jlink_script_used", JLINK + "jlink_script_path", JLINK + "reset_strategy", JLINK + "device"}) {
			assertEquals(config.getAttributes().get(key), applied.getAttributes().get(key), key);
		}

		// The IR-pre field is found by its tooltip and given non-numeric text. After re-reading a
		// configuration with an unknown reset strategy, applying writes 0 for irpre and the
		// type_0_normal strategy.
		find(tab, Text.class, t -> Messages.JLinkDebugHardware_TOOLTIP_IRPre.equals(t.getToolTipText())).setText("x");
		config.setAttribute(JLINK + "reset_strategy", "unknown");
		hardware.initializeFrom(config);
		hardware.performApply(applied);
		assertEquals(0, applied.getAttribute(JLINK + "scan_chain_irpre", -1));
		assertEquals("type_0_normal", applied.getAttribute(JLINK + "reset_strategy", ""));
	}

	@Test
	void tabEnablesControlsForTheInterfaceAndMcu() throws CoreException {
		Composite tab = createTab("STM32F407VGTx");
		hardware.initializeFrom(config);
		Button swv = find(tab, Button.class, b -> Messages.JLinkDebugHardware_Enable.equals(b.getText()));
		Button manual = find(tab, Button.class, b -> Messages.JLinkDebugHardware_manual.equals(b.getText()));
		// On STM32F407VGTx with the default interface, SWV is enabled and manual scan chain is
		// disabled; choosing JTAG reverses both.
		assertTrue(swv.getEnabled());
		assertFalse(manual.getEnabled());
		select(find(tab, Button.class, b -> "JTAG".equals(b.getText())));
		assertFalse(swv.getEnabled());
		assertTrue(manual.getEnabled());

		// On STM32F030R8Tx the SWV box stays disabled and unselected even when the configuration
		// enables SWV, and applying then writes enable_swv false.
		tab = createTab("STM32F030R8Tx");
		config.setAttribute(LAUNCH + "enable_swv", true);
		hardware.initializeFrom(config);
		swv = find(tab, Button.class, b -> Messages.JLinkDebugHardware_Enable.equals(b.getText()));
		assertFalse(swv.getEnabled() || swv.getSelection());
		hardware.performApply(config);
		assertFalse(config.getAttribute(LAUNCH + "enable_swv", true));
	}

	@Test
	void rtosPluginFromTheJLinkInstall() throws CoreException {
		Composite tab = createTab("STM32F407VGTx");
		hardware.initializeFrom(config);
		// The RTOS combo is the one whose first item is No RTOS. Naming the plug-in makes the
		// server line end in -rtos followed by the full path of the file startPlugin created, and
		// choosing No RTOS removes the argument.
		Combo rtos = find(tab, Combo.class, c -> c.indexOf("No RTOS") == 0);
		rtos.setText("RTOSPlugin_FreeRTOS");
		hardware.performApply(config);
		String plugin = jlinkLocation.resolve("GDBServer/RTOSPlugin_FreeRTOS.so").toString();
		assertTrue(String.join(" ", serverArguments()).endsWith("-rtos " + plugin));
		rtos.setText("No RTOS");
		hardware.performApply(config);
		assertFalse(serverArguments().contains("-rtos"));
	}

	@Test
	void swvFeatureAndResetStrategyLookup() {
		assertTrue(hardware.isDebugFeatureSupported(DebugFeatureEnum.SWV));
		List<ResetStrategy> strategies = List.of(new ResetStrategy("None", "no_reset"),
				new ResetStrategy("Type 0: Normal", "type_0_normal"));
		// NAME matches the display name and ATTRIBUTE matches the stored value, so None is found
		// by name but not as an attribute.
		assertEquals(strategies.get(1), ResetStrategy.find("Type 0: Normal", strategies, ResetStrategy.ResetStrategySearchKey.NAME));
		assertEquals(strategies.get(0), ResetStrategy.find("no_reset", strategies, ResetStrategy.ResetStrategySearchKey.ATTRIBUTE));
		assertNull(ResetStrategy.find("None", strategies, ResetStrategy.ResetStrategySearchKey.ATTRIBUTE));
	}
}
