/*
 * Implements J-Link probe support for a debug launch configuration. The launch side turns stored
 * attributes into GDB commands (remote target, reset) and into the GDB server's executable path,
 * working directory and command-line arguments. It also starts SWV tracing by sending qSeggerSWO
 * maintenance packets and then creating the IDE-side session. The settings side builds an SWT
 * panel whose widgets mirror the same attribute keys. The panel's order is createControl, then
 * initializeFrom to fill widgets (listeners detached meanwhile), then performApply to write them
 * back. currentConfig and rtosVariants are per-instance state that these paths share; rtosVariants
 * is filled while the panel is built, and getServerStartArguments reads it to emit -rtos.
 */
package com.st.stm32cube.ide.mcu.debug.jlink;

import com.st.stm32cube.ide.mcu.debug.MCUDebugPlugin;
import com.st.stm32cube.ide.mcu.debug.launch.DebugFeatureEnum;
import com.st.stm32cube.ide.mcu.debug.launch.device.AbstractDebugHardware;
import com.st.stm32cube.ide.mcu.debug.launch.device.ClockSettingsWidget;
import com.st.stm32cube.ide.mcu.debug.launch.export.HardwareDebugUtil;
import com.st.stm32cube.ide.mcu.debug.launch.ui.IDebuggerTab;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Each launch attribute is read in three places: getServerStartArguments, initializeFrom and
 * setDefaults. It is written in performApply and setDefaults. A key or default changed in one
 * place has to be changed in the others.
 */
public class JLinkDebugHardware extends AbstractDebugHardware {
	private static final String JTAG = "JTAG";
	private static final String SWD = "SWD";
	protected static final String EMPTY_STRING = "";
	/**
	 * Kept as a string but parsed with Integer.parseInt in getServerStartArguments and
	 * setDefaults, so it must stay a plain decimal integer.
	 */
	private static final String DEFAULT_PORT_NUMBER = "2331";
	/**
	 * Handed unchanged to ClockSettingsWidget in createGroupSwv as the list of offered trace
	 * dividers, in the order listed from largest to smallest.
	 */
	private static final String[] TRACE_DIVIDERS = {
			"6000",
			"4500",
			"3000",
			"2250",
			"2000",
			"1500",
			"1200",
			"1125",
			"1000",
			"900",
			"750",
			"600",
			"500",
			"450",
			"400",
			"375",
			"300",
			"250",
			"240",
			"200",
			"180",
			"150",
			"125",
			"100",
			"75",
			"60",
			"50"
	};
	/**
	 * stripPackagePostfix tries these in array order and cuts at the first one found anywhere
	 * after index 0, so moving an entry can change which suffix is removed.
	 */
	private static final String[] MCUNAME_PACKAGE_POSTFIX = {"Ex", "Fx", "Hx", "HxA", "Ix", "IxP", "Jx", "Kx",
			"Px", "Tx", "TxA", "TxN", "TxP", "TxX", "Ux", "UxA", "UxN", "UxP", "UxS", "Yx", "YxP", "YxX"};

	/**
	 * Static, so it is shared by every instance. createGroupResetStrategy fills the combo in this
	 * list's order, and performApply maps the combo's selection index straight back into it, so
	 * both must keep the same order.
	 */
	private static List<ResetStrategy> resetStrategies = new ArrayList<>();
	static {
		// Built without a command list, so selecting it adds whatever that constructor yields
		// rather than a reset command.
		resetStrategies.add(new ResetStrategy("None", "no_reset"));
		List<String> type0Cmd = new ArrayList<>();
		// This entry carries its own line separator and is copied verbatim into the command
		// collection by both doReset overloads.
		type0Cmd.add("monitor reset" + System.lineSeparator());
		resetStrategies.add(new ResetStrategy("Type 0: Normal", "type_0_normal", type0Cmd));
	}

	/**
	 * Set by initializeFrom and performApply and null before the first of them. swdModeEnabled
	 * checks it for null, and the search-project button needs it to find the project.
	 */
	private ILaunchConfiguration currentConfig;
	private Composite settingsComp;
	private Button jtagModeBtn;
	private Button swdModeBtn;
	/**
	 * Has no widget. initializeFrom reads it so that performApply can write the same value back.
	 */
	private String cpuEndian;
	private Combo initSpeed;
	private Text txtIrPre;
	private Spinner txtPosition;
	private Button btnOneDevice;
	private Button btnChain;
	private Label lblScanChainPosition;
	private Label lblScanChainIRPre;
	private Button btnUseJlinkScript;
	private Text textScriptPath;
	private Button btnBrowse;
	private Button btnSearchProject;
	private Button btnEnableLiveExpr;
	private Button btnVerifyFlashDownload;
	private Text txtSerialNumber;
	private Button btnCheckBoxSerialNumber;
	private Text txtDeviceName;
	private Combo comboRtos;
	/**
	 * Maps each RTOS plugin name shown in comboRtos to that plugin's absolute file path. It stays
	 * empty until createGroupRTOS runs and its lookup succeeds.
	 */
	private Map<String, String> rtosVariants = new HashMap<>();
	private Button btnEnableSwv;
	private ClockSettingsWidget clockSettings;
	private Text txtSwvPort;
	private Label lblSwvPortNumber;
	private Combo comboResetStrategy;

	@Override
	public void doRemote(String ip, int port, Collection<String> commands) {
		// Produces, for example, "target remote localhost:2331" for host localhost and the default
		// port.
		String cmd = "target remote " + ip + ":" + port;
		addCmd(commands, cmd);
	}

	@Override
	public String getDefaultPortNumber() {
		return DEFAULT_PORT_NUMBER;
	}

	@Override
	public void doReset(Collection<String> commands) {
		// Without a configuration, the reset strategy is always type 0. If that entry were missing
		// from resetStrategies, no command would be added.
		ResetStrategy defaultStrategy = ResetStrategy.find("type_0_normal",
				resetStrategies, ResetStrategy.ResetStrategySearchKey.ATTRIBUTE);
		if (defaultStrategy != null) {
			commands.addAll(defaultStrategy.getGDBCommands());
		}
	}

	@Override
	public void doReset(ILaunchConfiguration configuration, Collection<String> commands) throws CoreException {
		// When the attribute is absent, this falls back to type_0_normal. A stored value that
		// matches no strategy makes find return null, and no reset command is added.
		String resetAttr = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.reset_strategy", "type_0_normal");
		ResetStrategy resetStrategy = ResetStrategy.find(resetAttr, resetStrategies, ResetStrategy.ResetStrategySearchKey.ATTRIBUTE);
		if (resetStrategy != null) {
			commands.addAll(resetStrategy.getGDBCommands());
		}
	}

	@Override
	public String getServerInstallLocation() throws CoreException {
		try {
			// Joins the server folder with the binary name and makes the result absolute. Each
			// listed lookup failure is rethrown as a CoreException with this plugin's id.
			String location = MCUExternalToolsPlugin.getGdbServerLocation("com.st.stm32cube.ide.mcu.externaltools.jlink.EXECUTABLE");
			String binName = MCUExternalToolsPlugin.getBinaryName("com.st.stm32cube.ide.mcu.externaltools.jlink.EXECUTABLE");
			return Paths.get(location, binName).toAbsolutePath().toString();
		} catch (IllegalArgumentException | InterruptedException | URISyntaxException | IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.debug.jlink",
					"Failed to find J-LINK install location", e));
		}
	}

	@Override
	public void doSystemResetAndHalt(Collection<String> commands) {
		// Adds a single "monitor reset" without the line separator that the reset strategy's
		// command carries.
		commands.add("monitor reset");
	}

	@Override
	public String getServerWorkingDir() throws CoreException {
		try {
			String installPath =
					MCUExternalToolsPlugin.getGdbServerLocation("com.st.stm32cube.ide.mcu.externaltools.jlink.EXECUTABLE");
			// A null or empty location is turned into an IllegalArgumentException so that it goes
			// through the same CoreException wrapping as a lookup failure.
			if (installPath == null || installPath.isEmpty()) {
				throw new IllegalArgumentException("No file returned");
			}
			return installPath;
		} catch (IllegalArgumentException | InterruptedException | URISyntaxException | IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.debug.jlink",
					"Failed to find J-LINK working directory", e));
		}
	}

	@Override
	public List<String> getServerStartArguments(ILaunchConfiguration configuration, String launchMode)
			throws CoreException {
		// Arguments are added as flag/value pairs in a fixed order: port, -s, device, endian,
		// speed, then the interface-specific part, script, serial, verify and RTOS. With SWD, no
		// script, serial or RTOS, and verify on, this gives "-port 2331 -s -device <device>
		// -endian little -speed <speed> -if swd -vd".
		List<String> srvArgs = new ArrayList<>();

		// port number
		srvArgs.add("-port");
		// The port attribute is stored as an int. Its default comes from parsing
		// DEFAULT_PORT_NUMBER, and it is turned back into a string here.
		srvArgs.add(String.valueOf(
				configuration
				.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", Integer.parseInt(getDefaultPortNumber()))));
		srvArgs.add("-s");
		// device name
		srvArgs.add("-device");
		srvArgs.add(configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.device", EMPTY_STRING));
		// cpu endian
		srvArgs.add("-endian");
		srvArgs.add(configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.endian", "little"));
		// initial jtag/swd speed
		srvArgs.add("-speed");
		srvArgs.add(configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.init_speed", ""));
		// using swd or jtag
		if (configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.swd_mode", false)) {
			// In SWD mode the interface is named explicitly, and an SWO port is added only when
			// SWV is also enabled. The JTAG branch adds no -if pair at all.
			srvArgs.add("-if");
			srvArgs.add("swd");
			// SWV port
			if (configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.enable_swv", false)) {
				srvArgs.add("-swoport");
				srvArgs.add(configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_port",
						CommonJLinkDebugHardwareConstants.DEFAULT_SWV_PORT));
			}
		} else {
			// using jtag
			// auto scan chain detection for a single device
			// (if enabled, there is no need to use -jtagconf argument, otherwise it should be used)
			if (!configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_auto", true)) {
				// Manual scan chain gives "irpre,position" with IR pre first. For example, IR pre
				// 5 at position 1 yields "-jtagconf 5,1".
				srvArgs.add("-jtagconf");
				srvArgs.add(configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_irpre", 0)
						+ "," + configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_pos", 0));
			}
		}
		// using jlink script file
		boolean isJlinkScriptEnabled = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_used", false);
		if (isJlinkScriptEnabled) {
			// The path is passed exactly as stored; performApply trims it before storing.
			srvArgs.add("-jlinkscriptfile");
			srvArgs.add(configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_path", EMPTY_STRING));
		}

		// if target board is selected with a known serial number
		boolean jlinkCheckboxSerialNumber = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_check_serial_number", false);
		// The serial number is used only when the checkbox attribute is set and the text is
		// non-empty, so a checked box with empty text adds no -select.
		if (jlinkCheckboxSerialNumber) {
			String srNum = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_txt_serial_number", EMPTY_STRING);
			if (!srNum.isEmpty()) {
				// we remove spaces if any
				srNum = srNum.replace(" ", "");
				srvArgs.add("-select");
				// For example, a stored serial "123 456" becomes "USB=123456".
				srvArgs.add("USB=" + srNum);
			}
		}

		// Verification defaults to on when the attribute is absent. Exactly one of -vd or -novd is
		// always emitted.
		if (configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.verify_flash_download", true)) {
			srvArgs.add("-vd");
		} else {
			srvArgs.add("-novd");
		}

		// "No RTOS" is the sentinel also used by createGroupRTOS, initializeFrom and setDefaults,
		// so the four strings must match.
		String selectedRtos = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.selected_rtos", "No RTOS");
		if (!"No RTOS".equals(selectedRtos)) {
			// The plugin path comes from this instance's rtosVariants. If the name is not in it,
			// for example because the panel was never built, no -rtos pair is added.
			String rtosPluginPath = rtosVariants.get(selectedRtos);
			if (rtosPluginPath != null) {
				srvArgs.add("-rtos");
				srvArgs.add(rtosPluginPath);
			}
		}
		return srvArgs;
	}

	@Override
	public boolean getAutoStartDefault() {
		return true;
	}

	/**
	 * No extra environment variables are supplied to the started server.
	 */
	@Override
	public Map<String, String> getServerStartEnvironment() {
		return Collections.emptyMap();
	}

	@Override
	public void createSWVsession(ILaunchConfiguration config,
			IGDBControl commandControl,
			DsfSession session,
			RequestMonitor requestMonitor) throws CoreException {
		// Both values are stored as strings. Any non-numeric value ends in the
		// NumberFormatException handler below and is rethrown as a CoreException.
		String hclkAttr = config.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_trace_hclk", CommonJLinkDebugHardwareConstants.DEFAULT_SWV_TRACE_HCLK);
		String trcDivAttr = config.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_trace_div", "0");

		try {
			int cpuClock = Integer.parseInt(hclkAttr);
			int traceDiv = Integer.parseInt(trcDivAttr);
			// A divider of 0 selects automatic mode, which asks the server for its SWO speed range
			// first. Any other value is used as the prescaler directly in the else branch.
			if(traceDiv == 0) {
				/*
				 * Automatic mode. We query for the minimum allowed divider
				 */
				DataRequestMonitor<MIInfo> speedInfoMonitor = new DataRequestMonitor<MIInfo>(session.getExecutor(),
						requestMonitor) {
					@Override
					protected void handleCompleted() {
						// Expects a console line such as received: "2DC6C00,1", in which both
						// fields are hexadecimal. Group 1 is the base frequency and group 2 the
						// minimum divider; that example gives 48,000,000 and 1.
						Matcher matcher = getMatchingLine(getData(), Pattern.compile("received: \"([0-9a-fA-F]+),([0-9a-fA-F]+)\".*"));
						if(matcher == null) {
							requestMonitor.done(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.debug.jlink",
									"Target does not support SWV"));
							return;
						}
						try {
							long baseFreq = Long.parseLong(matcher.group(1), 16);	// 16 is the radix
							long minDiv = Long.parseLong(matcher.group(2), 16);
							// Used only in the log messages; the search below does not use it.
							long maxSwoClock = baseFreq / minDiv;

							// Use the first divider whose SWO clock matches a CPU clock prescaler within tolerance
							for(long div = minDiv; div <= Integer.MAX_VALUE; ++div) {
								// Each pass tries the next divider up from minDiv. With base
								// 48,000,000 the candidate SWO clocks are 48,000,000, 24,000,000,
								// 16,000,000 and so on, and the loop stops at the first one for
								// which the helper returns a positive prescaler.
								int swoClock = (int) (baseFreq / div);
								// A positive result is the CPU-side prescaler to use. The traceDiv
								// logged after the loop is the configured one, which is always 0
								// there.
								int prescaler = HardwareDebugUtil.getSwvPreScalerWithinTolerance(cpuClock, swoClock, CommonJLinkDebugHardwareConstants.SWV_MAX_DEVIATION);
								// The prescaler is logged under the "div" label and then passed on
								// as the trace divider.
								if(prescaler > 0) {
									Activator.getDefault().getLog().log(new Status(IStatus.INFO, "com.st.stm32cube.ide.mcu.debug.jlink",
											String.format("Using automatic SWV detection; base: %d; minDiv: %d; maxSWO: %d; SWO: %d; CPU: %d; div: %d",
													baseFreq, 
													minDiv, 
													maxSwoClock,
													swoClock, 
													cpuClock, 
													prescaler
													)));
									// The private overload completes requestMonitor, so this path
									// returns without completing it here.
									createSWVsession(config, commandControl, session, requestMonitor, swoClock, cpuClock, prescaler);
									return;
								}
							}
							// Could not find a valid SWO clock for the requested CPU frequency
							Activator.getDefault().getLog().log(new Status(IStatus.INFO, "com.st.stm32cube.ide.mcu.debug.jlink",
									String.format("Unable to find a valid SWO frequency; base: %d; minDiv: %d; maxSWO: %d; CPU: %d; div: %d",
											baseFreq, 
											minDiv, 
											maxSwoClock,
											cpuClock, 
											traceDiv
											)));
							// Reached when no divider from minDiv up to Integer.MAX_VALUE produced
							// a positive prescaler.
							requestMonitor.done(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.debug.jlink",
									"Unable to find a valid SWO frequency."));
						} catch(NumberFormatException e) {
							e.printStackTrace();
							requestMonitor.done(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.debug.jlink", e.getMessage()));
						}
					}
				};
				// Sends the speed-info packet as a maintenance command. The reply is parsed by
				// speedInfoMonitor above, which completes requestMonitor on every path, either
				// directly or through the private overload.
				ICommand<MIInfo> command = commandControl.getCommandFactory()
						.createCLIMaintenance(commandControl.getContext(), "packet qSeggerSWO:GetSpeedInfo:0");
				commandControl.queueCommand(command, speedInfoMonitor);
			} else {
				// Integer division truncates. For example, 72,000,000 / 36 gives an SWO clock of
				// 2,000,000.
				int swoClock = cpuClock/traceDiv;
				createSWVsession(config, commandControl, session, requestMonitor, swoClock, cpuClock, traceDiv);
			}
		} catch (NumberFormatException e) {
			// The exception message is appended directly after "Bad value in configuration".
			throw new CoreException(
					new Status(IStatus.ERROR,
							"com.st.stm32cube.ide.mcu.debug.jlink", "Bad value in configuration" + e.getMessage()));
		}
	}
	
	/**
	 * Second stage of SWV setup. It asks the server to start SWO capture at swoClock, and only
	 * when the reply line is received: "OK" does it create the IDE-side SWV session.
	 * requestMonitor is completed on every path.
	 */
	private void createSWVsession(ILaunchConfiguration config,
			IGDBControl commandControl,
			DsfSession session,
			RequestMonitor requestMonitor,
			int swoClock,
			int cpuClock,
			int traceDiv) {
		DataRequestMonitor<MIInfo> rm = new DataRequestMonitor<MIInfo>(session.getExecutor(), requestMonitor) {

			@Override
			protected void handleCompleted() {
				Matcher matcher = getMatchingLine(getData(), Pattern.compile("received: \"OK\".*"));
				if(matcher == null) {
					requestMonitor.done(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.debug.jlink",
							"Could not start SWV"));
					return;
				}
				try {
					HardwareDebugUtil.createSWVsession(config, session, swoClock, cpuClock, traceDiv);
					requestMonitor.done();
				} catch(CoreException e) {
					e.printStackTrace();
					requestMonitor.done(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.debug.jlink", e.getMessage()));
				}
			}
		};
		ICommand<MIInfo> command = commandControl.getCommandFactory()
				.createCLIMaintenance(commandControl.getContext(), "packet qSeggerSWO:start:0:" + Integer.toHexString(swoClock));
		commandControl.queueCommand(command, rm);
	}

	@Override
	public void connectionModeChanged(boolean autoStartServer) {
		// The serial checkbox is usable only when the server is auto-started. The text field
		// additionally requires the checkbox to be ticked.
		btnCheckBoxSerialNumber.setEnabled(autoStartServer);
		txtSerialNumber.setEnabled(autoStartServer && btnCheckBoxSerialNumber.getSelection());
	}


	@Override
	public void initGUI() {
		updateLaunchDialog();
	}

	@Override
	public Composite getControl() {
		return settingsComp;
	}

	@Override
	public void createControl(Composite parent, IDebuggerTab dt) {
		// The parent itself is kept as the returned control; each group is added to it in this
		// order, which sets their vertical layout. createGroupRTOS fills rtosVariants here.
		// createListeners must run after every widget exists, and the listeners are only attached
		// later by connectListeners in initializeFrom.
		super.createControl(parent, dt);

		settingsComp = parent;
		createGroupInterface(settingsComp);
		createGroupResetStrategy(settingsComp);
		createGroupJtagScanChain(settingsComp);
		createGroupSwv(settingsComp);
		createGroupMisc(settingsComp);
		createGroupRTOS(settingsComp);
		createListeners();
	}

	private void createGroupInterface(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		// The seven columns hold SWD, JTAG, the speed label, the speed combo, the kHz label, the
		// serial checkbox and the serial text. The device row below spans all seven.
		GridLayoutFactory.swtDefaults().numColumns(7).applyTo(group);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(group);
		group.setText(Messages.JLinkDebugHardware_interface);

		swdModeBtn = new Button(group, SWT.RADIO);
		GridDataFactory.swtDefaults().applyTo(swdModeBtn);
		swdModeBtn.setText(SWD);
		swdModeBtn.setSelection(false);

		jtagModeBtn = new Button(group, SWT.RADIO);
		GridDataFactory.swtDefaults().applyTo(jtagModeBtn);
		jtagModeBtn.setText(JTAG);
		// This is only the initial state; initializeFrom sets both radio buttons from the stored
		// mode.
		jtagModeBtn.setSelection(true);

		Label lblInitialSpeed = new Label(group, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(lblInitialSpeed);
		lblInitialSpeed.setText(Messages.JLinkDebugHardware_initialSpeed);

		initSpeed = new Combo(group, SWT.READ_ONLY);
		GridDataFactory.swtDefaults().applyTo(initSpeed);
		initSpeed.setItems(new String[]{"1", "5", "10", "20", "30", "50", "100", "200", "300", "400", "500", "600", "750", "900",
				"1000", "1333", "1600", "2000", "2667", "3200", "4000", "4800", "5333", "6000", "8000", "9600", "12000"});
		// Index 20 of the list above is "4000" kHz, the same default speed that setDefaults
		// writes. Reorder the two together.
		initSpeed.select(20);

		Label lblKHz = new Label(group, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(lblKHz);
		lblKHz.setText(Messages.JLinkDebugHardware_kHz);

		btnCheckBoxSerialNumber = new Button(group, SWT.CHECK);
		GridDataFactory.swtDefaults().applyTo(btnCheckBoxSerialNumber);
		btnCheckBoxSerialNumber.setText(Messages.JLinkDebugHardware_btnCheckBoxSerialNumber_text);

		txtSerialNumber = new Text(group, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(txtSerialNumber);
		txtSerialNumber.setText(EMPTY_STRING);
		// Stays disabled until the serial checkbox is ticked; chkSerialNumberListener and
		// initializeFrom toggle it.
		txtSerialNumber.setEnabled(false);

		Composite deviceComposite = new Composite(group, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).span(7,1).applyTo(deviceComposite);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(deviceComposite);
		Label lblDeviceLabel = new Label(deviceComposite, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(lblDeviceLabel);
		lblDeviceLabel.setText(Messages.JLinkDebugHardware_deviceName);

		txtDeviceName = new Text(deviceComposite, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(txtDeviceName);
		txtDeviceName.setText(EMPTY_STRING);
	}

	private void createGroupJtagScanChain(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		// The six columns hold the auto and manual radios, then the position label and spinner,
		// then the IR pre label and text.
		GridLayoutFactory.swtDefaults().numColumns(6).applyTo(group);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
		group.setText(Messages.JLinkDebugHardware_jTagScanChain);

		btnOneDevice = new Button(group, SWT.RADIO);
		GridDataFactory.swtDefaults().applyTo(btnOneDevice);
		btnOneDevice.setSelection(true);
		btnOneDevice.setText(Messages.JLinkDebugHardware_auto);

		btnChain = new Button(group, SWT.RADIO);
		GridDataFactory.swtDefaults().applyTo(btnChain);
		btnChain.setText(Messages.JLinkDebugHardware_manual);

		lblScanChainPosition = new Label(group, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(lblScanChainPosition);
		lblScanChainPosition.setText(Messages.JLinkDebugHardware_position);

		txtPosition = new Spinner(group, SWT.BORDER);
		GridDataFactory.swtDefaults().applyTo(txtPosition);
		txtPosition.setToolTipText(Messages.JLinkDebugHardware_TOOLTIP_position);

		// Scan Chain IR preceed
		lblScanChainIRPre = new Label(group, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(lblScanChainIRPre);
		lblScanChainIRPre.setText(Messages.JLinkDebugHardware_IRPre);

		// Only digits and control keys are accepted, through txtIrPreVerifyListener once it is
		// attached. performApply stores 0 when the text does not parse, for example when it is
		// empty.
		txtIrPre = new Text(group, SWT.BORDER);
		GridDataFactory.swtDefaults().hint(100, SWT.DEFAULT).applyTo(txtIrPre);
		txtIrPre.setToolTipText(Messages.JLinkDebugHardware_TOOLTIP_IRPre);
	}

	private void createGroupMisc(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().applyTo(group);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
		group.setText(Messages.JLinkDebugHardware_misc);


		Composite composite = new Composite(group, SWT.NONE);
		// The four columns hold the checkbox, the path text, the project search button and the
		// browse button.
		GridLayoutFactory.fillDefaults().numColumns(4).applyTo(composite);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(composite);
		btnUseJlinkScript = new Button(composite, SWT.CHECK);
		GridDataFactory.swtDefaults().applyTo(btnUseJlinkScript);
		btnUseJlinkScript.setText(Messages.JLinkDebugHardware_useJLinkScriptFile);

		textScriptPath = new Text(composite, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(200, SWT.DEFAULT).applyTo(textScriptPath);

		btnSearchProject = new Button(composite, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(btnSearchProject);
		btnSearchProject.setText(Messages.JLinkDebugHardware_searchProject);
		btnSearchProject.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The project is looked up by the name taken from currentConfig. This handler
				// therefore relies on initializeFrom or performApply having set it.
				IProject project = ResourcesPlugin.getWorkspace().getRoot().
						getProject(getProjectName(currentConfig));
				File projectFile = project.getLocation().toFile();
				ListDialog dialog = new ListDialog(parent.getShell());
				dialog.setContentProvider(ArrayContentProvider.getInstance());
				dialog.setLabelProvider(new LabelProvider() {
					@Override
					public String getText(Object element) {
						if(element instanceof File)
							return ((File)element).getName();
						else
							return null;
					}
				});
				// Searches the whole project tree. getFiles lowercases names before matching, so
				// "Board.JLinkScript" matches this lowercase pattern.
				dialog.setInput(getFiles(projectFile, ".*[.]jlinkscript", false));
				dialog.setTitle(Messages.JLinkDebugHardware_TITLE_fileSelection);
				dialog.setMessage(Messages.JLinkDebugHardware_jLinkScriptFilesFoundInProject);

				dialog.open();
				Object[] result = dialog.getResult();
				// getResult is an empty array if nothing was selected.
				if(result == null || result.length == 0)
					return;
				// Only the first selected element is used, and only if it is a File.
				Object selection = result[0];
				if(selection instanceof File){
					String path = ((File)selection).getAbsolutePath();
					textScriptPath.setText(path);
				}
			}
		});

		btnBrowse = new Button(composite,SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(btnBrowse);
		btnBrowse.setText(Messages.JLinkDebugHardware_browse);
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A relative path is resolved against the J-Link server directory. If that lookup
				// fails, the path stays relative and is resolved by File against the process's
				// current directory.
				IPath path = new Path(textScriptPath.getText());
				if(!path.isAbsolute()) {
					try {
						path = new Path(getServerWorkingDir()).append(path);
					} catch (CoreException e1) {
						// Do nothing if path is incorrect
						e1.printStackTrace();
					}
				}
				File file = path.toFile();
				// A path that is not a directory is replaced by its parent, so the dialog opens in
				// the folder containing the current script. getParentFile can return null, which
				// the check below handles.
				if(!file.isDirectory())
					file = file.getParentFile();
				FileDialog dialog = new FileDialog(parent.getShell());
				if(file != null)
					dialog.setFilterPath(file.getAbsolutePath());
				String newPath = dialog.open();
				// Cancelling the dialog returns null and leaves the current text unchanged.
				if(newPath == null)
					return;
				textScriptPath.setText(newPath);
			}
		});

		// These two checkboxes are added to the group itself, so they sit below the script row and
		// not inside its four-column composite.
		btnEnableLiveExpr = new Button(group, SWT.CHECK);
		GridDataFactory.swtDefaults().applyTo(btnEnableLiveExpr);
		btnEnableLiveExpr.setText(Messages.JLinkDebugHardware_enableLiveExpression);

		// Verify Flash Download checkbox button.
		btnVerifyFlashDownload = new Button(group, SWT.CHECK);
		GridDataFactory.swtDefaults().applyTo(btnVerifyFlashDownload);
		btnVerifyFlashDownload.setText(Messages.JLinkDebugHardware_verifyFlashDownload);

	}

	private void createGroupSwv(Composite parent ) {
		Group group = new Group(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(group);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
		group.setText(Messages.JLinkDebugHardware_SWV);

		// Enable SWV
		btnEnableSwv = new Button(group, SWT.CHECK);
		GridDataFactory.swtDefaults().span(2,1).applyTo(btnEnableSwv);
		btnEnableSwv.setText(Messages.JLinkDebugHardware_Enable);

		// Clock settings
		clockSettings = new ClockSettingsWidget(group, SWT.NONE, true, TRACE_DIVIDERS, CommonJLinkDebugHardwareConstants.SWV_MAX_DEVIATION, getDebuggerTab());
		GridDataFactory.swtDefaults().span(2, 1).applyTo(clockSettings);


		// port number
		lblSwvPortNumber = new Label(group, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(lblSwvPortNumber);
		lblSwvPortNumber.setText(Messages.JLinkDebugHardware_PortNumber);

		txtSwvPort = new Text(group, SWT.BORDER);
		GridDataFactory.swtDefaults().hint(100, SWT.DEFAULT).applyTo(txtSwvPort);

		// Update activation status of controls depending on the value of the "enable SWV" button
		btnEnableSwv.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This listener is attached here once and is not part of connectListeners or
				// disconnectListeners. Because programmatic setSelection in initializeFrom does
				// not fire it, swdModeEnabled sets the same enabled states there.
				lblSwvPortNumber.setEnabled(btnEnableSwv.getSelection());
				txtSwvPort.setEnabled(btnEnableSwv.getSelection());
				clockSettings.setEnabled(btnEnableSwv.getSelection());
				updateLaunchDialog();
			}
		});

		// Configure the listeners for the port number
		txtSwvPort.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchDialog();
			}
		});
		// Like the port's modify listener above, this verify listener is permanent. Only typed
		// digits and control characters are accepted.
		txtSwvPort.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character);
			}});

	}

	private void createGroupRTOS(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(group);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
		group.setText(Messages.JLinkDebugHardware_rtos);
		Label rtosLbl = new Label(group, SWT.NONE);
		rtosLbl.setText(Messages.JLinkDebugHardware_selectRtosVariant);
		
		try {
			// If the server directory cannot be found, rtosVariants keeps its empty initial map
			// and only "No RTOS" is offered.
			rtosVariants = findSupportedRTOSVariants(getServerWorkingDir());
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// Names are sorted and then "No RTOS" is put at index 0, so select(0) makes it the initial
		// choice.
		List<String> rtosDisplayNames = rtosVariants.keySet().stream().sorted().collect(Collectors.toList());
		rtosDisplayNames.add(0, "No RTOS");
		
		comboRtos = new Combo(group, SWT.READ_ONLY);
		comboRtos.setItems(rtosDisplayNames.toArray(new String[0]));
		comboRtos.select(0);
	}
	
	private void createGroupResetStrategy(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(group);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
		Label resetLbl = new Label(group, SWT.NONE);
		resetLbl.setText("Reset strategy");
		comboResetStrategy = new Combo(group, SWT.READ_ONLY);
		List<String> dspNames = new ArrayList<>();
		// Items appear in resetStrategies order, which performApply relies on when it turns the
		// selection index back into a strategy.
		resetStrategies.forEach(strat -> dspNames.add(strat.getDisplayName()));
		comboResetStrategy.setItems(dspNames.toArray(new String[0]));
	}

	/**
	 * Scans <dir>/GDBServer for files whose names start with "RTOSPlugin_". The key is the file
	 * name with its last extension removed; for example, "RTOSPlugin_ABC.so" maps to
	 * "RTOSPlugin_ABC" with its absolute path. A null, empty or missing directory yields an empty
	 * map.
	 */
	private static Map<String, String> findSupportedRTOSVariants(String jlinkServerInstallDirectoryPath) {
		Map<String,String> pluginPaths = new HashMap<>();
		if(jlinkServerInstallDirectoryPath==null || jlinkServerInstallDirectoryPath.isEmpty()) {
			return pluginPaths;
		}

		File pluginDir = Paths.get(jlinkServerInstallDirectoryPath, "GDBServer").toFile();
		if(pluginDir!=null && pluginDir.exists()) {
			for(File f : pluginDir.listFiles()) {
				String fileName = f.getName();
				if(fileName.startsWith("RTOSPlugin_")){
					if(-1 != fileName.lastIndexOf('.')) {
						fileName = fileName.substring(0,fileName.lastIndexOf('.'));
					}
					// Two files that differ only in extension share a key, and the one listed
					// later overwrites the earlier.
					pluginPaths.put(fileName, f.getAbsolutePath());
				}
			}
		}
		return pluginPaths;
	}

	/**
	 * Walks the tree breadth-first, using the list as a FIFO queue. A directory is both queued for
	 * descent and tested against the regex itself. A null listing, for example from a missing
	 * root, is skipped.
	 */
	private File[] getFiles(File root, String regex, boolean caseSensetive) {
		List<File> files = new ArrayList<>();
		List<File> que = new ArrayList<>();
		que.add(root);
		while(que.size() !=0) {
			File[] children = que.remove(0).listFiles();
			if(children != null)
				for (int i = 0; i < children.length; i++) {
					File child = children[i];
					String currName = child.getName();
					if(child.isDirectory())
						que.add(child);
					if(caseSensetive == false)
						currName = currName.toLowerCase();
					// The name is lowercased here whatever caseSensetive says, so the regex is
					// always matched against the lowercase name.
					if(currName.toLowerCase().matches(regex)) {
						files.add(child);
					}
				}
		}
		return files.toArray(new File[files.size()]);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		// Detaching first keeps the Text modify listeners from calling updateLaunchDialog while
		// values are loaded. connectListeners at the end reattaches them.
		disconnectListeners();
		getDebuggerTab().setPerformPageUpdate(false);
		// Must be set before swdModeEnabled runs below, because it looks up the MCU through
		// currentConfig.
		currentConfig = configuration;

		// Each local starts with the same default its getAttribute call uses. If a read throws
		// part way through, the values read so far are kept and the rest keep these defaults.
		boolean swdMode = false;
		String speed = EMPTY_STRING;
		boolean scanChainAuto = true;
		int scanChainPos = 0;
		int scanChainIrPre = 0;
		boolean jlinkScriptUsed = false;
		String jlinkScriptPath = EMPTY_STRING;
		boolean enableLiveExpr = false;
		boolean verifyFlashDownload = true;
		boolean jlinkCheckboxSerialNumber = false;
		String jlinkTxtSerialNumber = EMPTY_STRING;
		String cpuDevice = EMPTY_STRING;
		String selectedRtosAware = "No RTOS";
		boolean enableSwv = false;
		String swvPort = EMPTY_STRING;
		String swvTraceHCLK = EMPTY_STRING;
		String swvTraceDIV = EMPTY_STRING;
		String resetStrategy = "type_0_normal";

		try {
			swdMode = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.swd_mode", false);
			cpuEndian = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.endian", EMPTY_STRING);
			cpuDevice = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.device", EMPTY_STRING);
			speed = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.init_speed", CommonJLinkDebugHardwareConstants.DEFAULT_INIT_SPEED);
			jlinkCheckboxSerialNumber = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_check_serial_number", false);
			jlinkTxtSerialNumber = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_txt_serial_number", EMPTY_STRING);
			scanChainAuto = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_auto", true);
			scanChainPos = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_pos", 0);
			scanChainIrPre = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_irpre", 0);
			jlinkScriptUsed = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_used", false);
			jlinkScriptPath = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_path", EMPTY_STRING);
			enableLiveExpr = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.enable_live_expr", false);
			verifyFlashDownload = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.verify_flash_download", true);
			selectedRtosAware = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.selected_rtos", "No RTOS");
			enableSwv = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.enable_swv", false);
			swvPort = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_port", CommonJLinkDebugHardwareConstants.DEFAULT_SWV_PORT);
			swvTraceHCLK = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_trace_hclk", CommonJLinkDebugHardwareConstants.DEFAULT_SWV_TRACE_HCLK);
			swvTraceDIV = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_trace_div", "0");
			resetStrategy = configuration.getAttribute("com.st.stm32cube.ide.mcu.debug.jlink.reset_strategy",
					"type_0_normal");
		} catch (CoreException e1) {
			e1.printStackTrace();
		}

		btnOneDevice.setSelection(scanChainAuto);
		btnChain.setSelection(!scanChainAuto);
		// The stored position is an int and goes straight into the spinner.
		txtPosition.setSelection(scanChainPos);
		txtIrPre.setText(String.valueOf(scanChainIrPre));


		swdModeBtn.setSelection(swdMode);
		jtagModeBtn.setSelection(!swdMode);
		btnEnableSwv.setSelection(enableSwv);
		// This must follow the radio selections and the SWV checkbox, because it reads btnEnableSwv
		// and btnOneDevice to set the enabled state of dependent controls, and clears the SWV
		// checkbox when the MCU lacks SWV.
		swdModeEnabled(swdMode);
		// initSpeed is read-only, so setText takes effect only when the stored speed equals one of
		// its items.
		initSpeed.setText(speed);

		btnCheckBoxSerialNumber.setSelection(jlinkCheckboxSerialNumber);
		txtSerialNumber.setEnabled(jlinkCheckboxSerialNumber);
		txtSerialNumber.setText(jlinkTxtSerialNumber);

		txtDeviceName.setText(cpuDevice);

		btnUseJlinkScript.setSelection(jlinkScriptUsed);
		// jlinkScriptEnabled also calls updateLaunchDialog.
		jlinkScriptEnabled(jlinkScriptUsed);
		textScriptPath.setText(jlinkScriptPath);

		btnEnableLiveExpr.setSelection(enableLiveExpr);
		btnVerifyFlashDownload.setSelection(verifyFlashDownload);

		// comboRtos is read-only, so a stored RTOS not found among the current plugins leaves the
		// combo's previous selection in place.
		comboRtos.setText(selectedRtosAware);

		txtSwvPort.setText(swvPort);
		clockSettings.setCoreClock(swvTraceHCLK);
		clockSettings.setClockPrescaler(swvTraceDIV);

		// An unknown stored strategy falls back to type 0. If even that is missing, the combo gets
		// empty text.
		ResetStrategy tmpRstStrat = ResetStrategy.find(resetStrategy, resetStrategies, ResetStrategy.ResetStrategySearchKey.ATTRIBUTE);
		if (tmpRstStrat == null) {
			tmpRstStrat =  ResetStrategy.find("type_0_normal", resetStrategies, ResetStrategy.ResetStrategySearchKey.ATTRIBUTE);
		}
		String rstStratDspName = tmpRstStrat != null ? tmpRstStrat.getDisplayName() : EMPTY_STRING;
		comboResetStrategy.setText(rstStratDspName);

		getDebuggerTab().setPerformPageUpdate(true);
		connectListeners();
	}


	/**
	 * These are created once by createListeners and attached or detached as a set. They must be
	 * non-null before disconnectListeners runs, which createControl ensures by calling
	 * createListeners before any initializeFrom.
	 */
	private SelectionAdapter swdModeBtnListener= null;
	private SelectionAdapter jtagModeBtnListener= null;
	private SelectionAdapter initSpeedListener= null;
	private SelectionAdapter chkSerialNumberListener = null;
	private ModifyListener txtSerialNumberListener = null;
	private ModifyListener txtDeviceNameListener = null;
	private SelectionAdapter rtosComboListener = null;
	private SelectionAdapter btnOneDeviceListener= null;
	private SelectionAdapter btnChainListener= null;
	private ModifyListener txtPositionListener= null;
	private ModifyListener txtIrPreListener= null;
	private VerifyListener txtIrPreVerifyListener= null;
	private SelectionAdapter btnUseJlinkScriptListener= null;
	private SelectionAdapter enableLiveExprBtnListener= null;
	private SelectionAdapter verifyFlashDownloadBtnListener= null;
	private SelectionAdapter resetStrategyComboListener = null;
	private ModifyListener txtScriptPathListener= null;

	private void createListeners() {
		swdModeBtnListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The radio handlers pass a fixed mode rather than reading the button, then
				// refresh the dialog.
				swdModeEnabled(true);
				updateLaunchDialog();
			}
		};

		jtagModeBtnListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				swdModeEnabled(false);
				updateLaunchDialog();
			}
		};

		initSpeedListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchDialog();
			}
		};

		chkSerialNumberListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				txtSerialNumber.setEnabled(btnCheckBoxSerialNumber.getSelection());
				updateLaunchDialog();
			}
		};

		txtSerialNumberListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchDialog();
			}
		};

		txtDeviceNameListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchDialog();
			}
		};

		rtosComboListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchDialog();
			}
		};

		btnOneDeviceListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				autoScanChainSelected(true);
				updateLaunchDialog();
			}
		};

		btnChainListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				autoScanChainSelected(false);
				updateLaunchDialog();
			}
		};

		txtPositionListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchDialog();
			}
		};

		txtIrPreListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchDialog();
			}
		};

		txtIrPreVerifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character);
			}};

		btnUseJlinkScriptListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// No extra refresh is needed here, because jlinkScriptEnabled calls
				// updateLaunchDialog itself.
				jlinkScriptEnabled(btnUseJlinkScript.getSelection())	;
			}
		};

		txtScriptPathListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchDialog();
			}
		};

		enableLiveExprBtnListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchDialog();
			}
		};

		verifyFlashDownloadBtnListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchDialog();
			}
		};
		
		resetStrategyComboListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchDialog();
			}
		};
	}

	private void disconnectListeners() {
		// Must list the same widget/listener pairs as connectListeners. A pair present only there
		// would be registered again on every initializeFrom.
		swdModeBtn.removeSelectionListener(swdModeBtnListener);
		jtagModeBtn.removeSelectionListener(jtagModeBtnListener);
		initSpeed.removeSelectionListener(initSpeedListener);
		btnCheckBoxSerialNumber.removeSelectionListener(chkSerialNumberListener);
		txtSerialNumber.removeModifyListener(txtSerialNumberListener);
		txtDeviceName.removeModifyListener(txtDeviceNameListener);
		btnOneDevice.removeSelectionListener(btnOneDeviceListener);
		btnChain.removeSelectionListener(btnChainListener);
		txtPosition.removeModifyListener(txtPositionListener);
		txtIrPre.removeModifyListener(txtIrPreListener);
		txtIrPre.removeVerifyListener(txtIrPreVerifyListener);
		btnUseJlinkScript.removeSelectionListener(btnUseJlinkScriptListener);
		textScriptPath.removeModifyListener(txtScriptPathListener);
		btnEnableLiveExpr.removeSelectionListener(enableLiveExprBtnListener);
		btnVerifyFlashDownload.removeSelectionListener(verifyFlashDownloadBtnListener);
		comboRtos.removeSelectionListener(rtosComboListener);
		comboResetStrategy.removeSelectionListener(resetStrategyComboListener);
	}

	private void connectListeners() {
		swdModeBtn.addSelectionListener(swdModeBtnListener);
		jtagModeBtn.addSelectionListener(jtagModeBtnListener);
		initSpeed.addSelectionListener(initSpeedListener);
		btnCheckBoxSerialNumber.addSelectionListener(chkSerialNumberListener);
		txtSerialNumber.addModifyListener(txtSerialNumberListener);
		txtDeviceName.addModifyListener(txtDeviceNameListener);
		btnOneDevice.addSelectionListener(btnOneDeviceListener);
		btnChain.addSelectionListener(btnChainListener);
		txtPosition.addModifyListener(txtPositionListener);
		txtIrPre.addModifyListener(txtIrPreListener);
		txtIrPre.addVerifyListener(txtIrPreVerifyListener);
		btnUseJlinkScript.addSelectionListener(btnUseJlinkScriptListener);
		textScriptPath.addModifyListener(txtScriptPathListener);
		btnEnableLiveExpr.addSelectionListener(enableLiveExprBtnListener);
		btnVerifyFlashDownload.addSelectionListener(verifyFlashDownloadBtnListener);
		comboRtos.addSelectionListener(rtosComboListener);
		comboResetStrategy.addSelectionListener(resetStrategyComboListener);
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Points currentConfig at the working copy so that later UI actions use the configuration
		// being edited.
		currentConfig = configuration;
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.remoteCommand", "target extended-remote"); //$NON-NLS-1$
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.swd_mode", swdModeBtn.getSelection());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.endian", cpuEndian);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.init_speed", initSpeed.getText());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_check_serial_number", btnCheckBoxSerialNumber.getSelection());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_txt_serial_number", txtSerialNumber.getText());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.device", txtDeviceName.getText());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.selected_rtos", comboRtos.getText());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_auto", btnOneDevice.getSelection());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_pos",txtPosition.getSelection());
		try {
			// Text that does not parse, such as an empty field, is stored as 0.
			configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_irpre",Integer.parseInt(txtIrPre.getText()));
		} catch (NumberFormatException e) {
			configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_irpre", 0);
		}
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_used", btnUseJlinkScript.getSelection());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_path", textScriptPath.getText().trim());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.enable_live_expr", btnEnableLiveExpr.getSelection());
		// Force non-stop mode to false
		configuration.setAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", false);
		// Configure the start mode of the debugger to perform a remote connection
		configuration.setAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", "remote");
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.verify_flash_download", btnVerifyFlashDownload.getSelection());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.enable_swv", btnEnableSwv.getSelection());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_port", txtSwvPort.getText());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_trace_hclk", clockSettings.getCoreClock());
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_trace_div", clockSettings.getClockPrescaler());
		// The selection index maps directly into resetStrategies. With no selection (-1), the
		// attribute is left as it is, and doReset then falls back to type_0_normal when it is
		// absent.
		int rstSel = comboResetStrategy.getSelectionIndex();
		if (rstSel >= 0 && rstSel < resetStrategies.size()) {
			configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.reset_strategy",
					resetStrategies.get(rstSel).getLaunchAttribute());
		}
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// SWD is the default here, while initializeFrom and getServerStartArguments treat a
		// missing attribute as JTAG.
		boolean swdMode = true;
		String port = DEFAULT_PORT_NUMBER;
		String endianParam = "little"; //$NON-NLS-1$
		String deviceParam = "";

		try {
			// get device param from Mcu
			IConfiguration buildConfig = MCUDebugPlugin.getConfigFromDebugLaunch(configuration);
			if(buildConfig != null) {
				Mcu mcu = TargetHelper.getMcu(buildConfig);
				if (mcu != null) {
					deviceParam = mcu.getName();
					if (deviceParam != null) {
						// For example, an MCU named "STM32F407VGTx" is stored as device
						// "STM32F407VG".
						deviceParam = stripPackagePostfix(deviceParam);
					}
				}
			}
		} catch (CoreException e) {
			// fail silently
		}

		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.endian", endianParam);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.device", deviceParam);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.swd_mode", swdMode);
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", Integer.parseInt(port));
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.remoteCommand", "target extended-remote"); //$NON-NLS-1$
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.init_speed", CommonJLinkDebugHardwareConstants.DEFAULT_INIT_SPEED);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_check_serial_number", false);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_txt_serial_number", EMPTY_STRING);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_auto", true);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_pos",0);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_irpre",0);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.enable_swv", false);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_port", CommonJLinkDebugHardwareConstants.DEFAULT_SWV_PORT);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_trace_hclk", CommonJLinkDebugHardwareConstants.DEFAULT_SWV_TRACE_HCLK);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.swv_trace_div", "0");
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.launch.enable_live_expr", true);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_used", false);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_path", EMPTY_STRING);
		configuration.setAttribute("com.st.stm32cube.ide.mcu.debug.jlink.selected_rtos", "No RTOS");
	}

	/**
	 * SWD mode disables the JTAG scan-chain controls. The SWV checkbox is enabled only when
	 * currentConfig is set and the MCU supports SWV. Otherwise the checkbox is also unticked, so
	 * the next performApply stores enable_swv as false. JTAG mode disables the SWV checkbox and
	 * its controls but keeps its tick.
	 */
	protected void swdModeEnabled(boolean enabled) {
		if(enabled){
			enableScanChainControls(false);
			if(currentConfig != null &&
					HardwareDebugUtil.isSwvSupportedForMcu(MCUDebugPlugin.getMcuFromConfig(currentConfig).orElse(null))) {
				btnEnableSwv.setEnabled(true);
				enableSwvControls(btnEnableSwv.getSelection());
			} else {
				btnEnableSwv.setEnabled(false);
				btnEnableSwv.setSelection(false);
				enableSwvControls(false);
			}
		} else{
			enableScanChainControls(true);
			btnEnableSwv.setEnabled(false);
			enableSwvControls(false);
		}
	}

	/**
	 * The path text and both file buttons follow the checkbox, and the dialog is refreshed
	 * afterwards.
	 */
	protected void jlinkScriptEnabled(boolean enabled) {
		textScriptPath.setEnabled(enabled);
		btnSearchProject.setEnabled(enabled);
		btnBrowse.setEnabled(enabled);
		updateLaunchDialog();
	}

	private void enableScanChainControls(boolean enabled) {
		btnOneDevice.setEnabled(enabled);
		btnChain.setEnabled(enabled);
		txtPosition.setEnabled(enabled);
		txtIrPre.setEnabled(enabled);
		lblScanChainIRPre.setEnabled(enabled);
		lblScanChainPosition.setEnabled(enabled);
		// When the group is re-enabled, the position and IR fields are disabled again if auto is
		// still selected.
		if (enabled) {
			autoScanChainSelected(btnOneDevice.getSelection());
		}
	}

	private void enableSwvControls(boolean enabled) {
		lblSwvPortNumber.setEnabled(enabled);
		clockSettings.setEnabled(enabled);
		txtSwvPort.setEnabled(enabled);
	}

	/**
	 * Auto detection needs no position or IR pre value, so those fields are enabled only in manual
	 * mode.
	 */
	private void autoScanChainSelected(boolean auto) {
		txtPosition.setEnabled(!auto);
		txtIrPre.setEnabled(!auto);
		lblScanChainIRPre.setEnabled(!auto);
		lblScanChainPosition.setEnabled(!auto);
	}

	/*
	 * Utility method to get the first matching regex in a given MIInfo return, if any
	 */
	private static Matcher getMatchingLine(MIInfo info, Pattern pattern) {
		// Only console stream records are checked. Each is trimmed and must match the whole
		// pattern; the first such Matcher is returned so that the caller can read its groups. A
		// null info, output or record array yields null, the same as no match.
		if(info == null)
			return null;
		MIOutput output = info.getMIOutput();
		if(output == null)
			return null;
		MIOOBRecord[] records = output.getMIOOBRecords();
		if(records == null)
			return null;
		for(MIOOBRecord record : records) {
			if(record instanceof MIConsoleStreamOutput) {
				String str = ((MIConsoleStreamOutput) record).getString();
				if(str != null) {
					Matcher matcher = pattern.matcher(str.trim());
					if(matcher.matches()) {
						return matcher;
					}
				}
			}
		}
		return null;
	}


	/**
	 * For each postfix in array order, the name is cut at that postfix's last occurrence, and the
	 * first one found past index 0 wins. For "STM32F407VGTx", every entry before "Tx" is absent,
	 * and "Tx" at index 11 gives "STM32F407VG". The index > 0 check keeps a name that starts with
	 * a postfix from being emptied.
	 */
	private static String stripPackagePostfix(String mcuName) {
		for (String postfix : MCUNAME_PACKAGE_POSTFIX) {
			int index = mcuName.lastIndexOf(postfix);
			if (index > 0) {
				mcuName = mcuName.substring(0, index);
				break;
			}
		}
		return mcuName;
	}
	
	@Override
	public boolean isDebugFeatureSupported(DebugFeatureEnum debugFeature) {
		// SWV is the only feature reported as supported; every other value returns false.
		switch (debugFeature) {
		case SWV:
			return true;
		default:
			return false;
		}
	}
}
