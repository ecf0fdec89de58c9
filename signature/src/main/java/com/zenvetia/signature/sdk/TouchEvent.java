/*
 * Plain data holder with four public int fields and no behavior.
 */
package com.zenvetia.signature.sdk;

/**
 * Touch event.
 */
public class TouchEvent {
	public int mX;
	public int mY;
	public int mP;
	public int mType;
}
