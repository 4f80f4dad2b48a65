/*
 * Describes a network interface by its system and friendly names, with flags telling whether NAT
 * and symmetric NAT were detected on it.
 */
package cz.dorvezo.libsoftphone;

public class NatTraversalStatus {
	public String networkInterfaceName;
	public String friendlyName;
	public boolean detectedNat;
	public boolean detectedSymmetricNat;

	protected NatTraversalStatus(
			String networkInterfaceName,
			String friendlyName,
			boolean detectedNat,
			boolean detectedSymmetricNat
			) {
		this.networkInterfaceName = networkInterfaceName;
		this.friendlyName = friendlyName;
		this.detectedNat = detectedNat;
		this.detectedSymmetricNat = detectedSymmetricNat;
	}
}
