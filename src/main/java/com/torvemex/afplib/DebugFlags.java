/*
 * Single debug switch read by FeatureExtractor and RecordLoop.
 */
package com.torvemex.afplib;

public final class DebugFlags 
{
	/**
	 * Boolean.parseBoolean(null) returns false, so the debug prints never run.
	 */
	public static final boolean enabled = Boolean.parseBoolean(null);
	
}
