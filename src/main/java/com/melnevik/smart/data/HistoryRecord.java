package com.melnevik.smart.data;

/**
 * A history row as shown: the event text, its time in seconds since 1970, and whether it has
 * been read.
 */
public class HistoryRecord {

	public boolean isRead;
	public long timeSince1970;
	public String record;

	public HistoryRecord() {
	}
}
