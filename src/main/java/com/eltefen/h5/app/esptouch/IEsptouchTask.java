package com.eltefen.h5.app.esptouch;

/**
 * A single configuration run. executeForResult() may throw a RuntimeException instead of returning
 * a result.
 */
public interface IEsptouchTask {

	/**
	 * Interrupt the Esptouch Task.
	 */
	public void interrupt();

	/**
	 * Get the result of  Esptouch Task.
	 *
	 * @return the result of Esptouch task, including BSSID and InetAddress
	 */
	public IEsptouchResult executeForResult() throws RuntimeException;


	/**
	 * whether the task is cancelled
	 *
	 * @return whether the task is cancelled
	 */
	public boolean isCancelled();
}
