/*
 * Stand-in for the IDE's list of optional debug features, which loads this plug-in.
 */
package com.st.stm32cube.ide.mcu.debug.launch;

public enum DebugFeatureEnum {
	SWV
}
