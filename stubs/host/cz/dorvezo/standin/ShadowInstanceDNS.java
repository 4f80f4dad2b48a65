package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: SRV queries (Instance.DNS), answered through onDNSQueryDone. */
@Implements(Instance.DNS.class)
public class ShadowInstanceDNS {
	@Implementation
	protected static long querySRV(String name) {
		return Engine.querySRV(name);
	}

	@Implementation
	protected static boolean cancelQuery(long queryId) {
		return Engine.cancelQuery(queryId);
	}
}
