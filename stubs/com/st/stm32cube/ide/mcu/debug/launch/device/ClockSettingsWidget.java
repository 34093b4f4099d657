/*
 * Stand-in for the IDE's SWV clock settings widget: the core clock in Hz and the trace prescaler,
 * "0" standing for automatic when that is allowed. Values go in and out as strings.
 */
package com.st.stm32cube.ide.mcu.debug.launch.device;

import com.st.stm32cube.ide.mcu.debug.launch.ui.IDebuggerTab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ClockSettingsWidget extends Composite {
	private final Text txtCoreClock;
	private final Combo comboPrescaler;

	public ClockSettingsWidget(Composite parent, int style, boolean allowAuto, String[] dividers, double tolerance,
			IDebuggerTab debuggerTab) {
		super(parent, style);
		setLayout(new GridLayout(4, false));
		new Label(this, SWT.NONE).setText("Core clock (Hz)"); //$NON-NLS-1$
		txtCoreClock = new Text(this, SWT.BORDER);
		new Label(this, SWT.NONE).setText("Prescaler"); //$NON-NLS-1$
		comboPrescaler = new Combo(this, SWT.READ_ONLY);
		if (allowAuto) {
			comboPrescaler.add("0"); //$NON-NLS-1$
		}
		for (String divider : dividers) {
			comboPrescaler.add(divider);
		}
		txtCoreClock.addModifyListener(e -> debuggerTab.updateLaunchConfigurationDialog());
		comboPrescaler.addModifyListener(e -> debuggerTab.updateLaunchConfigurationDialog());
	}

	public String getCoreClock() {
		return txtCoreClock.getText();
	}

	public void setCoreClock(String coreClock) {
		txtCoreClock.setText(coreClock);
	}

	public String getClockPrescaler() {
		return comboPrescaler.getText();
	}

	public void setClockPrescaler(String prescaler) {
		comboPrescaler.setText(prescaler);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		txtCoreClock.setEnabled(enabled);
		comboPrescaler.setEnabled(enabled);
	}
}
