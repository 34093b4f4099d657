/*
 * Stand-in for CDT's DSF DataRequestMonitor, which no registry serves: a request monitor that
 * carries the request's result.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class DataRequestMonitor<V> extends RequestMonitor {
	private V data;

	public DataRequestMonitor(Executor executor, RequestMonitor parent) {
		super(executor, parent);
	}

	public V getData() {
		return data;
	}

	public void setData(V data) {
		this.data = data;
	}
}
