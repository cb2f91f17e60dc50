package com.eltefen.h5.app.esptouch.task;

/**
 * Source of the GC and DC byte arrays. Each outer element is one byte array.
 */
public interface IEsptouchGenerator {

	/**
	 *
	 * @return GCBytes2, which is the char number array
	 */
	public byte[][] getGCBytes2();
	public byte[][] getDCBytes2();


}
