/*
 * Callback that receives a status value together with a private ID.
 */
package com.galrivio.apacercloud;

public interface ITunnelStatus {
	void onTunnelStatus(int nPrivateID, int status);
}
