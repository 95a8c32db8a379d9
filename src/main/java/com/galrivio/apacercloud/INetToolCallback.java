/*
 * Callback that is handed a list of NetTool.ServerAddress entries.
 */
package com.galrivio.apacercloud;

import java.util.List;

public interface INetToolCallback {
	void getIpMacAddress(List<NetTool.ServerAddress> list);
}
