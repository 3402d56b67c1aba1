/*
 * Public fields with no methods, so callers set and read them directly; arrayMpts stays null until
 * a caller assigns a list to it.
 */
package com.pelvozo.android.sdk;

import java.util.ArrayList;

public class AdConfigMpt
{
	public String strState;
	public int nWidth;
	public int nHeight;
	public int nMaxWidth;
	public int nMaxHeight;
	public String strPositionCorner;
	public int nPositionX;
	public int nPositionY;
	public double fAnimationEnterDuration;
	public double fAnimationExitDuration;
	public String strAnimationEnter;
	public String strAnimationExit;
	public long nDuration;
	public int nRefreshTime;
	public int nFrequency;
	public int nDefault;
	
	// This list will holds all the mpt of this view
    public ArrayList<String> arrayMpts;
}
