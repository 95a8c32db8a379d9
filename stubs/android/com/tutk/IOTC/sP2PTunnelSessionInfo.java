/*
 * Stand-in for sP2PTunnelSessionInfo of the TUTK P2P tunnel SDK (com.tutk.IOTC), which no
 * package registry serves: what P2PTunnelAPIs reports to IP2PTunnelCallback about a session it
 * has connected. Only the member the app reads is here.
 */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {

	private final String mRemoteIP;

	sP2PTunnelSessionInfo(String remoteIP) {
		mRemoteIP = remoteIP;
	}

	/** The device's address at the far end of the tunnel. */
	public String getRemoteIP() {
		return mRemoteIP;
	}
}
