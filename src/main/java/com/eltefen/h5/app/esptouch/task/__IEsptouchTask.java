/*
 * Internal counterpart of IEsptouchTask, plus a DEBUG constant fixed to true.
 */
package com.eltefen.h5.app.esptouch.task;

import com.eltefen.h5.app.esptouch.IEsptouchResult;

public interface __IEsptouchTask {
	public static final boolean DEBUG = true;

	public boolean isCancelled();

	public void interrupt();

	public IEsptouchResult executeForResult()
			throws RuntimeException;
}
