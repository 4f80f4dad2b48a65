package cz.dorvezo.libsoftphone;

public final class Call {

	/**
	 * The constructor is protected, so only this package or native code creates these. Both
	 * payload numbers are kept as strings.
	 */
	public final static class PayloadNumbers {
		public String incoming;
		public String outgoing;

		protected PayloadNumbers(String incoming, String outgoing) {
			this.incoming = incoming;
			this.outgoing = outgoing;
		}
	}

	public final static class Statistics {

		public final static class Traffic {

			public final static class Counts {
				public long packetCount;
				public long octetCount;

				protected Counts(long packets, long octets) {
					this.packetCount = packets;
					this.octetCount = octets;
				}
			}

			/**
			 * These two fields are package-private, unlike every other field here. Code outside
			 * this package cannot read the traffic counts.
			 */
			Counts incoming;
			Counts outgoing;

			protected Traffic(Counts inc, Counts out) {
				this.incoming = inc;
				this.outgoing = out;
			}
		};

		public Traffic traffic;
		/**
		 * Both loss values are whole percentages. Per the constructor docs, the jitter values are
		 * in milliseconds.
		 */
		public int networkPacketLossPercentage;
		public int jitterBufferPacketLossPercentage;
		public double maxJitter;
		public double avgJitter;

		/**
		 * Call statistics:
		 * @param trafficStats incoming and outgoing traffic statistics
		 * @param packetLoss network packet loss in %
		 * @param jitterBufferLoss jitter buffer loss of received packets in %
		 * @param jitterMax maximal jitter in ms
		 * @param jitterAvg average jitter in ms
		 */
		protected Statistics(Traffic trafficStats, int packetLoss, int jitterBufferLoss, double jitterMax, double jitterAvg) {
			this.traffic = trafficStats;
			this.networkPacketLossPercentage = packetLoss;
			this.jitterBufferPacketLossPercentage = jitterBufferLoss;
			this.maxJitter = jitterMax;
			this.avgJitter = jitterAvg;
		}

	}

	/**
	 * Desired video for a call.
	 * 
	 */

	public static final class DesiredMedia {

		public boolean incomingVideoEnabled;
		public boolean outgoingVideoEnabled;

		/**
		 * Create an object describing the desired media for call or request for media upgrade 
		 * during a call 
		 * @param incomingVideoEnabled true if the local peer is willing to receive video
		 * @param outgoingVideoEnabled true if the local peer is willing to send video
		 */
		public DesiredMedia(boolean incomingVideoEnabled, boolean outgoingVideoEnabled) {
			this.incomingVideoEnabled = incomingVideoEnabled;
			this.outgoingVideoEnabled = outgoingVideoEnabled;
		}

		/**
		 * Each factory call returns a new mutable object, so changing its fields affects no other
		 * caller.
		 */
		public static DesiredMedia voiceOnly() {
			return new DesiredMedia(false, false);
		}

		public static DesiredMedia videoBothWays() {
			return new DesiredMedia(true, true);
		}

	}

}
