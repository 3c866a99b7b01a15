package com.melnevik.smart.data;

/**
 * One person (fingerprint) of a fingerprint lock: the name and the 0-based index on the lock.
 */
public class FingerPrintName {

	public String name;
	public int index;

	public FingerPrintName() {
	}
}
