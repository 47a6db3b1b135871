// Stand-in for the game client's SteamVersion: only what the mod uses.
package com.torrodex.shared.constants;

// A client or server version "major.minor.patch"; versions with the same major and minor work together.
public class SteamVersion {
	private static final SteamVersion CURRENT = new SteamVersion("1.9.2");

	private final int[] parts;
	private final String text;

	public SteamVersion(String text) {
		this.text = text;
		this.parts = parse(text);
	}

	public static SteamVersion getCurrentVersion() {
		return CURRENT;
	}

	public boolean isCompatibleWith(String other) {
		int[] o = parse(other);
		return o[0] == parts[0] && o[1] == parts[1];
	}

	private static int[] parse(String text) {
		String[] s = text.trim().split("\\.");
		if (s.length < 2) {
			throw new IllegalArgumentException("Not a version: " + text);
		}
		int[] p = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			p[i] = Integer.parseInt(s[i]);
		}
		return p;
	}

	@Override
	public String toString() {
		return text;
	}
}
