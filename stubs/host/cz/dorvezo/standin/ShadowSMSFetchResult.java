package cz.dorvezo.standin;

import cz.dorvezo.libsoftphoneEx.SMS;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: a fetch result of {@link EngineMessages} (the fetched page and the number of matches). */
@Implements(SMS.FetchResult.class)
public class ShadowSMSFetchResult {
	final List<SMS.Message> messages = new ArrayList<SMS.Message>();
	int total;

	@Implementation
	protected int getFetchedCount() {
		return messages.size();
	}

	@Implementation
	protected int getTotalCount() {
		return total;
	}

	@Implementation
	protected SMS.Message getMessage(int index) {
		return messages.get(index);
	}

	@Implementation
	protected boolean isEmpty() {
		return messages.isEmpty();
	}

	@Implementation
	protected SMS.Message removeMessage(int index) {
		return messages.remove(index);
	}

	/** The stand-in holds no native memory to free. */
	@Implementation
	protected void release() {
	}
}
