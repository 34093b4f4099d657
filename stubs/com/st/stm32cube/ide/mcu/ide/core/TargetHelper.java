/*
 * Stand-in for the IDE's target helper: the MCU that a build configuration targets is the one
 * named by the system property mcu.name; none when it is unset.
 */
package com.st.stm32cube.ide.mcu.ide.core;

import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class TargetHelper {
	public static Mcu getMcu(IConfiguration config) {
		String name = System.getProperty("mcu.name"); //$NON-NLS-1$
		return name == null ? null : new Mcu(name);
	}
}
