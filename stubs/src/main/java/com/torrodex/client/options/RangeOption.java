// Stand-in for the game client's RangeOption: only what the mod uses.
package com.torrodex.client.options;

public class RangeOption extends Option {
	public final int low;
	public final int high;
	private final int defaultValue;
	protected int value;

	public RangeOption(String key, int defaultValue, int low, int high) {
		super(key);
		this.low = low;
		this.high = high;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	public int value() {
		return value;
	}

	public void set(int value) {
		this.value = Math.max(low, Math.min(high, value));
	}

	@Override
	public void setString(String s) {
		if (s == null) {
			value = defaultValue;
			return;
		}
		try {
			set(Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			value = defaultValue;
		}
	}

	@Override
	public String valueString() {
		return Integer.toString(value);
	}
}
