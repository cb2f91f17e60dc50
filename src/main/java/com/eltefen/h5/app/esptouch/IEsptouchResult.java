package com.eltefen.h5.app.esptouch;

import java.net.InetAddress;

/**
 * Outcome of one esptouch run. The BSSID and address describe a configured device and matter only
 * when isSuc() is true.
 */
public interface IEsptouchResult {

	/**
	 * Return whether the esptouch task is executed successfully
	 * 
	 * @return whether the esptouch task is executed successfully
	 */
	public boolean isSuc();

	/**
	 * return whether the task is cancelled
	 * 
	 * @return whether the task is cancelled
	 */
	public boolean isCancelled();

	/**
	 * return the Bssid of the device which has been configured successfully
	 * 
	 * @return the Bssid of the device which has been configured successfully
	 */
	public String getBssid();

	/**
	 * return the InetAddress of the device which has been configured
	 * successfully
	 * 
	 * @return the InetAddress of the device which has been configured
	 *         successfully
	 */
	public InetAddress getInetAddress();
}
