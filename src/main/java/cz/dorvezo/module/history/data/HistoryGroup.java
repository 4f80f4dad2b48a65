/*
 * Keeps an ordered run of history items together with two summary flags: missed stays true only
 * while every record is a missed call, and recording turns true once any record has a recording.
 * Each add path updates both flags incrementally and points the added item's group field back at
 * this group, while remove(Object) recomputes both flags from scratch through update().
 */
package cz.dorvezo.module.history.data;

import cz.dorvezo.libsoftphone2.CallHistory;

import java.util.ArrayList;
import java.util.Collection;

public class HistoryGroup extends ArrayList<HistoryListItem> {

	/**
	 * Version of identifier for Java's serialization.
	 */
	private static final long serialVersionUID = 8701888554703993584L;

	// group is expanded	
	public boolean expanded;

	// group contains at least one recording
	public boolean recording;

	// group contains only missed calls
	public boolean missed = true;

	public HistoryGroup(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public boolean add(HistoryListItem object) {
		add(size(), object);
		return true;
	}

	@Override
	public void add(int index, HistoryListItem object) {
		super.add(index, object);
		update(object.record);
		object.group = this;
	}

	@Override
	public boolean addAll(Collection<? extends HistoryListItem> collection) {
		return addAll(size(), collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends HistoryListItem> collection) {
		boolean result = super.addAll(index, collection);
		for (HistoryListItem item : collection) {
			update(item.record);
			item.group = this;
		}
		return result;
	}

	@Override
	public boolean remove(Object object) {
		boolean result = super.remove(object);
		update();
		return result;
	}

	public void update() {
		missed = true;
		recording = false;
		for (HistoryListItem item : this) {
			update(item.record);
		}
	}

	private void update(CallHistory.Record record) {
		// Starting from true, a single non-missed record clears missed until update() starts over,
		// so an empty group reports missed as true.
		missed &= record.result == CallHistory.Result.missed;
		recording |= record.recording != null;
	}
}
