/*
 * Gathers the launch-configuration attribute keys for J-Link debugging, together with their
 * default values and the fixed string choices some attributes take. Every key shares one dotted
 * prefix. Most defaults sit beside their key, so code reading a launch configuration can pass a
 * key and its matching default as a pair.
 */
package com.st.stm32cube.ide.mcu.debug.jlink;

/**
 * Common definitions for J-Link Debug Hardware options.
 */
public class CommonJLinkDebugHardwareConstants {

  /**
   * Attribute key only; this class gives it no default.
   */
  public static final String ATTR_SWD_MODE = "com.st.stm32cube.ide.mcu.debug.jlink.swd_mode"; //$NON-NLS-1$
  /**
   * The SWV defaults are held as strings rather than numbers, so a caller needing arithmetic must
   * parse them; 8000000 fits in an int without overflow.
   */
  public static final String DEFAULT_SWV_PORT = "2332";
  public static final String DEFAULT_SWV_TRACE_HCLK = "8000000";
  public static final String ATTR_CPU_CORE = "com.st.stm32cube.ide.mcu.debug.jlink.cpu_core"; //$NON-NLS-1$

  public static final String ATTR_ENDIAN = "com.st.stm32cube.ide.mcu.debug.jlink.endian"; //$NON-NLS-1$
  public static final String ATTR_INIT_SPEED = "com.st.stm32cube.ide.mcu.debug.jlink.init_speed"; //$NON-NLS-1$
  /**
   * Also a string, paired with ATTR_INIT_SPEED above.
   */
  public static final String DEFAULT_INIT_SPEED = "4000"; //$NON-NLS-1$
  public static final String ATTR_DEVICE = "com.st.stm32cube.ide.mcu.debug.jlink.device"; //$NON-NLS-1$

  public static final String ATTR_SCAN_CHAIN_AUTO = "com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_auto"; //$NON-NLS-1$
  public static final String ATTR_SCAN_CHAIN_POS = "com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_pos"; //$NON-NLS-1$
  public static final String ATTR_SCAN_CHAIN_IRPRE = "com.st.stm32cube.ide.mcu.debug.jlink.scan_chain_irpre"; //$NON-NLS-1$
  /**
   * Automatic detection defaults to true, while the position and IR-prefix defaults are plain ints
   * of 0, unlike the string defaults above.
   */
  public static final boolean ATTR_SCAN_CHAIN_AUTO_DEFAULT = true;
  public static final int ATTR_SCAN_CHAIN_POS_DEFAULT = 0;
  public static final int ATTR_SCAN_CHAIN_IRPRE_DEFAULT = 0;

  public static final String ATTR_JLINK_SCRIPT_USED = "com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_used"; //$NON-NLS-1$
  public static final String ATTR_JLINK_SCRIPT_PATH = "com.st.stm32cube.ide.mcu.debug.jlink.jlink_script_path"; //$NON-NLS-1$
  /**
   * Script use defaults to false and the path to an empty string, the same pairing the
   * serial-number check uses below.
   */
  public static final boolean DEFAULT_JLINK_SCRIPT_USED = false;
  public static final String DEFAULT_JLINK_SCRIPT_PATH = ""; //$NON-NLS-1$
  public static final String ATTR_JLINK_TRACEPORT_CONFIG = "com.st.stm32cube.ide.mcu.debug.jlink.jlink_trace_port_cfg_path"; //$NON-NLS-1$
  public static final String ATTR_JLINK_TRACEBUFFER_SIZE = "com.st.stm32cube.ide.mcu.debug.jlink.jlink_tracebuffer_size"; //$NON-NLS-1$
  /**
   * The trace buffer size default is an int, unlike the string-valued speed default.
   */
  public static final int ATTR_JLINK_TRACEBUFFER_SIZE_DEFAULT = 16;

  public static final String ATTR_CHECK_SERIAL_NUMBER = "com.st.stm32cube.ide.mcu.debug.jlink.jlink_check_serial_number"; //$NON-NLS-1$
  public static final String ATTR_TXT_SERIAL_NUMBER = "com.st.stm32cube.ide.mcu.debug.jlink.jlink_txt_serial_number"; //$NON-NLS-1$
  public static final boolean DEFAULT_CHECK_SERIAL_NUMBER = false;
  public static final String DEFAULT_TXT_SERIAL_NUMBER = ""; //$NON-NLS-1$

  /**
   * The default RTOS and the no-RTOS choice hold the same text, so a default setting compares
   * equal to SELECTED_RTOS_NONE with equals.
   */
  public static final String DEFAULT_SELECTED_RTOS = "No RTOS"; //$NON-NLS-1$
  public static final String SELECTED_RTOS_NONE = "No RTOS"; //$NON-NLS-1$
  public static final String ATTR_SELECTED_RTOS= "com.st.stm32cube.ide.mcu.debug.jlink.selected_rtos"; //$NON-NLS-1$

  public static final String ENDIAN_BIG = "big"; //$NON-NLS-1$
  public static final String ENDIAN_LITTLE = "little"; //$NON-NLS-1$
  /**
   * The default refers to ENDIAN_LITTLE, so changing that constant's text also changes the
   * default.
   */
  public static final String ENDIAN_DEFAULT = ENDIAN_LITTLE;

  public static final String ATTR_RESET_STRATEGY = "com.st.stm32cube.ide.mcu.debug.jlink.reset_strategy"; //$NON-NLS-1$
  public static final String RESET_STRATEGY_NO_RESET = "no_reset"; //$NON-NLS-1$
  public static final String RESET_STRATEGY_TYPE_0_NORMAL = "type_0_normal"; //$NON-NLS-1$
  /**
   * The default is the normal type-0 strategy; no_reset is the only other strategy value named
   * here.
   */
  public static final String RESET_STRATEGY_DEFAULT = RESET_STRATEGY_TYPE_0_NORMAL;

  /**
   * Maximum allowed SWV clock deviation.
   */
  public static final double SWV_MAX_DEVIATION = 0.03; // 3%

}
