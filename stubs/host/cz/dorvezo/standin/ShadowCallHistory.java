/*
 * Each static CallHistory native is forwarded unchanged to EngineHistory, which keeps the records,
 * their version and deletions.
 */
package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone2.CallHistory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: CallHistory over {@link EngineHistory}. */
@Implements(CallHistory.class)
public class ShadowCallHistory {
	@Implementation
	protected static CallHistory.Record[] getAllRecords() {
		return EngineHistory.all();
	}

	@Implementation
	protected static CallHistory.Record[] getChangedRecords() {
		return EngineHistory.changedSinceLastRead();
	}

	@Implementation
	protected static CallHistory.Record getRecord(long id) {
		return EngineHistory.get(id);
	}

	@Implementation
	protected static long getVersion() {
		return EngineHistory.version();
	}

	@Implementation
	protected static void deleteRecord(long id) {
		EngineHistory.delete(id);
	}

	@Implementation
	protected static void deleteAllRecords() {
		EngineHistory.deleteAll();
	}

	@Implementation
	protected static boolean deleteMissedRecords() {
		return EngineHistory.deleteMissed();
	}

	@Implementation
	protected static void deleteRecording(long id) {
		EngineHistory.deleteRecording(id);
	}
}
