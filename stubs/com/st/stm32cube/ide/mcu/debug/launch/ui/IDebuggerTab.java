/*
 * Stand-in for the IDE's debugger launch tab, which hosts the debug hardware's controls. The IDE
 * hands it in; outside the IDE the caller implements it.
 */
package com.st.stm32cube.ide.mcu.debug.launch.ui;

public interface IDebuggerTab {
	void setPerformPageUpdate(boolean performPageUpdate);

	void updateLaunchConfigurationDialog();
}
