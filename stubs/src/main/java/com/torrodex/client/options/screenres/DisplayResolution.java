// Stand-in for the game client's DisplayResolution: only what the mod uses.
package com.torrodex.client.options.screenres;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A screen size with the refresh rates it is offered at; sorted by height, then width.
public class DisplayResolution implements Comparable<DisplayResolution> {
	public final int width;
	public final int height;
	public final List<FrameRate> rateList = new ArrayList<>();
	private String label;

	public DisplayResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void addRate(int rate) {
		rateList.add(new FrameRate(rate));
	}

	// Called once all rates are in: sorts them and makes the label.
	public void compile() {
		Collections.sort(rateList);
		label = width + "x" + height;
	}

	@Override
	public int compareTo(DisplayResolution o) {
		return height != o.height ? Integer.compare(height, o.height) : Integer.compare(width, o.width);
	}

	@Override
	public String toString() {
		return label != null ? label : width + "x" + height;
	}
}
