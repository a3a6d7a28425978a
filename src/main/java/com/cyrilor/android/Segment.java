/*
 * Holds a start offset and a length, both in milliseconds, as plain public fields.
 */
package com.cyrilor.android;

/**
 * Represents a segment clip of audio, used for marking the start
 * and length in millisecs of an audio file to be trimmed or cropped.
 *
 */
public class Segment {
	public int startms;
	public int lengthms;
	
	/**
	 * Leaves both values at 0.
	 */
	public Segment(){}
	
	public Segment(int startms, int lengthms) {
		super();
		this.startms = startms;
		this.lengthms = lengthms;
	}
	

}
