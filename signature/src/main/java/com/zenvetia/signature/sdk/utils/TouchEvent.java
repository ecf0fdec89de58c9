/*
 * Mutable holder of four public int fields, each initialized to zero.
 */
package com.zenvetia.signature.sdk.utils;

public class TouchEvent {
	public int mType = 0;
	public int mX = 0;
	public int mY = 0;
	public int mP = 0;
}
