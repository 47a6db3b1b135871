// Stand-in for the game client's SteamServerFX: only what the mod uses.
package com.torrodex.client.steam;

// One server row in the server browser.
public class SteamServerFX {
	private final String name;
	private final String ipAdress;
	private final String version;

	public SteamServerFX(String name, String ipAdress, String version) {
		this.name = name;
		this.ipAdress = ipAdress;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getIpAdress() {
		return ipAdress;
	}

	public String getVersion() {
		return version;
	}
}
