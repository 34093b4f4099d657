/*
 * Stand-in for CDT's DsfSession, which no registry serves: a debug session and the executor that
 * its request monitors complete on.
 */
package org.eclipse.cdt.dsf.service;

import java.util.concurrent.Executor;

public class DsfSession {
	private final Executor executor;

	public DsfSession(Executor executor) {
		this.executor = executor;
	}

	public Executor getExecutor() {
		return executor;
	}
}
