/*
 * A byte buffer exposed as its backing array plus a separate length.
 */
package com.dalvavan.player.component;

public interface ByteArray {
	public abstract byte[] data();
	public abstract int length(); 
}
