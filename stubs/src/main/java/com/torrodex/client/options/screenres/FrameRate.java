// Stand-in for the game client's FrameRate: only what the mod uses.
package com.torrodex.client.options.screenres;

public class FrameRate implements Comparable<FrameRate> {
	public final int rate;

	public FrameRate(int rate) {
		this.rate = rate;
	}

	@Override
	public int compareTo(FrameRate o) {
		return Integer.compare(rate, o.rate);
	}

	@Override
	public String toString() {
		return rate + " Hz";
	}
}
