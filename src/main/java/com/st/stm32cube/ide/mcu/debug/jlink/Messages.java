/*
 * Eclipse NLS assigns each public static String field the value of the same-named key in the
 * bundle when the class is initialised, which the static block triggers. The hardware tab and the
 * test read these fields as plain strings, and the test finds controls by comparing their labels
 * and tooltips against them.
 */
package com.st.stm32cube.ide.mcu.debug.jlink;

import org.eclipse.osgi.util.NLS;

/**
 * The plug-in's translatable labels, loaded from messages.properties beside this class.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.debug.jlink.messages"; //$NON-NLS-1$
	/**
	 * The field name is the key, so renaming a field without its key leaves the field holding
	 * NLS's missing-message text rather than null.
	 */
	public static String JLinkDebugHardware_auto;
	public static String JLinkDebugHardware_browse;
	public static String JLinkDebugHardware_btnCheckBoxSerialNumber_text;
	public static String JLinkDebugHardware_deviceName;
	public static String JLinkDebugHardware_Enable;
	public static String JLinkDebugHardware_enableLiveExpression;
	public static String JLinkDebugHardware_initialSpeed;
	public static String JLinkDebugHardware_interface;
	public static String JLinkDebugHardware_IRPre;
	public static String JLinkDebugHardware_jLinkScriptFilesFoundInProject;
	public static String JLinkDebugHardware_jTagScanChain;
	public static String JLinkDebugHardware_kHz;
	public static String JLinkDebugHardware_manual;
	public static String JLinkDebugHardware_misc;
	public static String JLinkDebugHardware_PortNumber;
	public static String JLinkDebugHardware_position;
	public static String JLinkDebugHardware_rtos;
	public static String JLinkDebugHardware_searchProject;
	public static String JLinkDebugHardware_selectRtosVariant;
	public static String JLinkDebugHardware_SWV;
	public static String JLinkDebugHardware_TITLE_fileSelection;
	public static String JLinkDebugHardware_TOOLTIP_IRPre;
	public static String JLinkDebugHardware_TOOLTIP_position;
	public static String JLinkDebugHardware_useJLinkScriptFile;
	public static String JLinkDebugHardware_verifyFlashDownload;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class is only a holder of static fields and is never instantiated.
	 */
	private Messages() {
	}
}
