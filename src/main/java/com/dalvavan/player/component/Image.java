/*
 * Untyped content accessor; Component hands its fetched RemoteObject to imageStatus as this type.
 */
package com.dalvavan.player.component;

public interface Image {
	Object getAvailableContent();
}
