/*
 * Stand-in for CDT's DSF RequestMonitor, which no registry serves: the members the plug-in calls.
 * done() records the status and runs handleCompleted() on the executor; by default that hands the
 * status on to the parent monitor.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {
	private final Executor executor;
	private final RequestMonitor parent;
	private IStatus status = Status.OK_STATUS;

	public RequestMonitor(Executor executor, RequestMonitor parent) {
		this.executor = executor;
		this.parent = parent;
	}

	public IStatus getStatus() {
		return status;
	}

	public void done() {
		done(Status.OK_STATUS);
	}

	/**
	 * Unlike CDT, a second done() just overwrites the status; CDT's RequestMonitor throws
	 * IllegalStateException.
	 */
	public void done(IStatus status) {
		this.status = status;
		executor.execute(this::handleCompleted);
	}

	protected void handleCompleted() {
		if (parent != null) {
			parent.done(status);
		}
	}
}
