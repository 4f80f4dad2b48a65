package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone2.CallHistory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native engine's call history: the records written when calls end, a version
 * bumped on every change, and the records changed since the app last read them. Tests may seed
 * records with {@link #add}.
 */
public final class EngineHistory {
	private static final class Entry {
		final CallHistory.Record record;
		final String accountId;
		long changed;

		Entry(CallHistory.Record record, String accountId) {
			this.record = record;
			this.accountId = accountId;
		}
	}

	private static final List<Entry> sEntries = new ArrayList<Entry>();
	private static long sVersion;
	private static long sSeenVersion;
	private static long sNextId = 1;

	private EngineHistory() {
	}

	public static void reset() {
		sEntries.clear();
		sVersion = 0;
		sSeenVersion = 0;
		sNextId = 1;
	}

	/** Reserves the id of a record that will be written later (a call's record is known while it runs). */
	static long newId() {
		return sNextId++;
	}

	/** Stores a record (its id from {@link #newId()} or 0 for a new one); a missed call counts in the missedCount option. */
	public static void add(CallHistory.Record record, String accountId) {
		if (record.id == 0)
			record.id = newId();
		Entry entry = new Entry(record, accountId);
		sEntries.add(entry);
		changed(entry);
		if (record.result == CallHistory.Result.missed)
			Engine.setOption("missedCount", Integer.toString(Integer.parseInt(Engine.option("missedCount")) + 1));
	}

	private static void changed(Entry entry) {
		entry.changed = ++sVersion;
	}

	private static Entry find(long id) {
		for (Entry entry : sEntries)
			if (entry.record.id == id)
				return entry;
		return null;
	}

	static CallHistory.Record copy(CallHistory.Record r) {
		CallHistory.Record c = new CallHistory.Record();
		c.id = r.id;
		c.date = r.date;
		c.duration = r.duration;
		c.title = r.title;
		c.number = r.number;
		c.recording = r.recording;
		c.direction = r.direction;
		c.result = r.result;
		return c;
	}

	private static CallHistory.Record[] newestFirst(boolean onlyChanged) {
		List<CallHistory.Record> out = new ArrayList<CallHistory.Record>();
		for (Entry entry : sEntries)
			if (!onlyChanged || entry.changed > sSeenVersion)
				out.add(copy(entry.record));
		out.sort((a, b) -> Long.compare(b.date, a.date));
		sSeenVersion = sVersion;
		return out.toArray(new CallHistory.Record[0]);
	}

	static CallHistory.Record[] all() {
		return newestFirst(false);
	}

	static CallHistory.Record[] changedSinceLastRead() {
		return newestFirst(true);
	}

	static CallHistory.Record get(long id) {
		Entry entry = find(id);
		return entry == null ? null : copy(entry.record);
	}

	static long version() {
		return sVersion;
	}

	static void delete(long id) {
		Entry entry = find(id);
		if (entry != null) {
			sEntries.remove(entry);
			sVersion++;
		}
	}

	static void deleteAll() {
		sEntries.clear();
		sVersion++;
	}

	static boolean deleteMissed() {
		boolean any = sEntries.removeIf(e -> e.record.result == CallHistory.Result.missed);
		if (any)
			sVersion++;
		return any;
	}

	/** Deletes the record's recording file; the record keeps no recording afterwards. */
	static void deleteRecording(long id) {
		Entry entry = find(id);
		if (entry != null && entry.record.recording != null) {
			new File(entry.record.recording).delete();
			entry.record.recording = null;
			changed(entry);
		}
	}
}
