/*
 * Stand-in for P2PTunnelAPIs of the TUTK P2P tunnel SDK (com.tutk.IOTC), which no package
 * registry serves (the SDK is a native library that reaches the device through TUTK's servers).
 * It has only the members the app calls and keeps the tunnel agent's bookkeeping in the process:
 * - Initialize (re)starts the agent with a session limit; sessions left from before are closed
 *   and their callbacks told so. The app initializes it when its first screen starts, so the
 *   first connect after the app's start is session 0.
 * - Connect takes the lowest free session number (>= 0) for a UID; port mappings take the lowest
 *   free map index (>= 0), counted across all sessions, as LoginActivity, ShareFragment and
 *   MainActivity number them when they stop them. Errors are negative.
 * - It opens no sockets and moves no data: the device stand-in (stubs/server) listens itself on
 *   the local ports the app maps, 18080 (WebDAV) and 10080 (web API) for session 0, 18081 and
 *   10081 for session 1.
 */
package com.tutk.IOTC;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class P2PTunnelAPIs {

	public interface IP2PTunnelCallback {
		void onTunnelStatusChanged(int nErrCode, int nSID);

		void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object);
	}

	// Return codes of this stand-in (success is 0 or a session/map number).
	private static final int ER_NOT_INITIALIZED = -1;
	private static final int ER_INVALID_ARG = -2;
	private static final int ER_EXCEED_MAX_SESSION = -3;
	private static final int ER_INVALID_SID = -4;
	private static final int ER_LOCAL_PORT_IN_USE = -5;
	/** Passed to onTunnelStatusChanged for a session closed by a new Initialize. */
	private static final int ER_SESSION_CLOSED = -6;

	/** The device stand-in answers on the local machine. */
	private static final String DEVICE_ADDRESS = "127.0.0.1";

	/** A port mapping: its session and the local port it takes. */
	private static class Mapping {
		final int sid;
		final int localPort;

		Mapping(int sid, int localPort) {
			this.sid = sid;
			this.localPort = localPort;
		}
	}

	/** 0 until the agent is initialized. */
	private static int sMaxSessions = 0;
	/** Open sessions by number, each with the callback of the object that connected it. */
	private static final Map<Integer, IP2PTunnelCallback> sSessions = new TreeMap<Integer, IP2PTunnelCallback>();
	private static final Map<Integer, Mapping> sMappings = new TreeMap<Integer, Mapping>();

	private final IP2PTunnelCallback mCallback;

	public P2PTunnelAPIs(IP2PTunnelCallback callback) {
		mCallback = callback;
	}

	public int P2PTunnelAgentInitialize(int nMaxConnection) {
		if (nMaxConnection <= 0) {
			return ER_INVALID_ARG;
		}
		Map<Integer, IP2PTunnelCallback> closed;
		synchronized (P2PTunnelAPIs.class) {
			closed = new TreeMap<Integer, IP2PTunnelCallback>(sSessions);
			sSessions.clear();
			sMappings.clear();
			sMaxSessions = nMaxConnection;
		}
		for (Map.Entry<Integer, IP2PTunnelCallback> e : closed.entrySet()) {
			if (e.getValue() != null) {
				e.getValue().onTunnelStatusChanged(ER_SESSION_CLOSED, e.getKey());
			}
		}
		return 0;
	}

	/**
	 * Opens a session to the device with this UID and returns its number. The auth data (the
	 * device's tunnel user and password) is the device's to check; the device stand-in takes any.
	 * pnErrFromDeviceCB[0] gets the device's answer, 0 for accepted.
	 */
	public int P2PTunnelAgent_Connect(String strUID, byte[] baAuthData, int nAuthDataLength,
			int[] pnErrFromDeviceCB) {
		if (strUID == null || strUID.length() == 0 || baAuthData == null || nAuthDataLength < 0
				|| nAuthDataLength > baAuthData.length) {
			return ER_INVALID_ARG;
		}
		int sid;
		synchronized (P2PTunnelAPIs.class) {
			if (sMaxSessions == 0) {
				return ER_NOT_INITIALIZED;
			}
			sid = 0;
			while (sSessions.containsKey(sid)) {
				sid++;
			}
			if (sid >= sMaxSessions) {
				return ER_EXCEED_MAX_SESSION;
			}
			sSessions.put(sid, mCallback);
		}
		if (pnErrFromDeviceCB != null && pnErrFromDeviceCB.length > 0) {
			pnErrFromDeviceCB[0] = 0;
		}
		if (mCallback != null) {
			mCallback.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(DEVICE_ADDRESS));
		}
		return sid;
	}

	/** Sets the session's buffer size; there is no data to buffer here, so it only checks. */
	public int P2PTunnel_SetBufSize(int nSID, int nBufSize) {
		synchronized (P2PTunnelAPIs.class) {
			if (!sSessions.containsKey(nSID)) {
				return ER_INVALID_SID;
			}
		}
		return nBufSize > 0 ? 0 : ER_INVALID_ARG;
	}

	/**
	 * Maps a local port to a port of the session's device and returns the map index. A local port
	 * serves one mapping at a time, as the agent would listen on it.
	 */
	public int P2PTunnelAgent_PortMapping(int nSID, int nLocalPort, int nRemotePort) {
		if (nLocalPort <= 0 || nLocalPort > 65535 || nRemotePort <= 0 || nRemotePort > 65535) {
			return ER_INVALID_ARG;
		}
		synchronized (P2PTunnelAPIs.class) {
			if (!sSessions.containsKey(nSID)) {
				return ER_INVALID_SID;
			}
			for (Mapping m : sMappings.values()) {
				if (m.localPort == nLocalPort) {
					return ER_LOCAL_PORT_IN_USE;
				}
			}
			int index = 0;
			while (sMappings.containsKey(index)) {
				index++;
			}
			sMappings.put(index, new Mapping(nSID, nLocalPort));
			return index;
		}
	}

	/** Frees the map index; an index not in use is ignored. */
	public void P2PTunnelAgent_StopPortMapping(int nMapIndex) {
		synchronized (P2PTunnelAPIs.class) {
			sMappings.remove(nMapIndex);
		}
	}

	/** Closes the session and the port mappings it still has. */
	public int P2PTunnelAgent_Disconnect(int nSID) {
		synchronized (P2PTunnelAPIs.class) {
			if (!sSessions.containsKey(nSID)) {
				return ER_INVALID_SID;
			}
			sSessions.remove(nSID);
			for (Iterator<Mapping> it = sMappings.values().iterator(); it.hasNext();) {
				if (it.next().sid == nSID) {
					it.remove();
				}
			}
			return 0;
		}
	}
}
