package cz.dorvezo.libsoftphone;

/**
 * One answer of an SRV query, delivered by the engine to Observer.onDNSQueryDone.
 */
public final class DNSSRVRecord {
}
