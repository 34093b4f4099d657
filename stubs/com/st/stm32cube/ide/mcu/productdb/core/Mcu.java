/*
 * Stand-in for the IDE's product database entry of an MCU: its name.
 */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Mcu {
	private final String name;

	public Mcu(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
