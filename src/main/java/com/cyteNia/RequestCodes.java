package com.cyteNia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so that no two pending intents replace each other.
 */
final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	static int next() {
		// Starts at 1 and is unique only within one process run.
		return last.incrementAndGet();
	}
}
