/*
 * Shared registry of running Eventual instances: the backing Vector is static, so every EventPool
 * created anywhere sees the same entries, and getEvent returns null for an index at or past the
 * size.
 */
package com.ralnerel.schedule;

import java.util.Vector;

public class EventPool {
	private static final Vector events = new Vector();

	public int getEventSize() {
		return events.size();
	}

	public synchronized boolean addEvent(Eventual evo) {
		return events.add(evo);
	}

	public synchronized boolean removeEvent(Eventual evo) {
		return events.remove(evo);
	}

	public synchronized Eventual getEvent(int index) {
		if (index < events.size()) {
			return (Eventual) events.get(index);
		} else {
			return null;
		}
	}
}
