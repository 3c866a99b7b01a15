package com.melnevik.device;

/** Test helper: drops the shared NotifyParser, so the next GetInstance registers a fresh one. */
public final class NotifyParserReset {
	public static void reset() {
		NotifyParser.m_notify = null;
	}
}
