/*
 * JNA stdcall mapping of the Windows kernel32 SetThreadExecutionState call, whose flags below are
 * OR'd together by callers.
 */
package com.pelviza.xctung;

import com.sun.jna.win32.StdCallLibrary;

public interface Kernel32 extends StdCallLibrary {
	public static final int ES_SYSTEM_REQUIRED = 0x00000001;
	public static final int ES_DISPLAY_REQUIRED = 0x00000002;
	public static final int ES_CONTINUOUS = 0x80000000;

	public void SetThreadExecutionState(int esFlags);
}
