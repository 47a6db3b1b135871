// Stand-in for the game client's BmlWindowComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A window built from BML text. The stand-in lays its headers, labels, buttons, input fields and
// images out as rows, top to bottom, and leaves every other element out. An image row is a
// WurmImage for the element's src (its text names it).
public class BmlWindowComponent extends WWindow {
	private static final Pattern ELEMENT = Pattern.compile("(header|label|button|input|image)\\{([^{}]*)\\}");
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
	private static final int ROW = 18;
	private static final int TOP = 24;

	private final String title;
	private final String bml;
	private final BmlWindowListener listener;
	private final List<FlexComponent> rows = new ArrayList<>();
	private final Map<String, WurmInputField> inputs = new LinkedHashMap<>();

	public BmlWindowComponent(String title, String bml, BmlWindowListener listener) {
		super(title);
		this.title = title;
		this.bml = bml;
		this.listener = listener;
		Matcher m = ELEMENT.matcher(bml);
		while (m.find()) {
			Map<String, String> a = new LinkedHashMap<>();
			Matcher am = ATTRIBUTE.matcher(m.group(2));
			while (am.find()) {
				a.put(am.group(1), am.group(2));
			}
			String id = a.getOrDefault("id", "");
			String text = a.getOrDefault("text", "");
			FlexComponent row;
			if (m.group(1).equals("button")) {
				row = new BmlButton(id, text);
			} else if (m.group(1).equals("input")) {
				WurmInputField field = new WurmInputField(id, null);
				field.setTextMoveToEnd(text);
				field.simpleInput = true;
				inputs.put(id, field);
				row = field;
			} else if (m.group(1).equals("image")) {
				row = new WurmImage(text, a.getOrDefault("src", ""));
			} else {
				row = new WurmLabel(text);
			}
			row.parent = this;
			rows.add(row);
		}
	}

	public String getTitle() {
		return title;
	}

	public List<FlexComponent> getRows() {
		return rows;
	}

	public void setInitialSize(int width, int height, boolean centerX, boolean centerY, float relX, float relY) {
		int x = centerX ? (int) ((SCREEN_WIDTH - width) * relX) : this.x;
		int y = centerY ? (int) ((SCREEN_HEIGHT - height) * relY) : this.y;
		setLocation(x, y, width, height);
	}

	@Override
	public void layout() {
		super.layout();
		int yy = y + TOP;
		for (FlexComponent row : rows) {
			row.setLocation(x + 8, yy, Math.max(0, width - 16), ROW);
			yy += ROW;
		}
	}

	@Override
	public List<WurmComponent> getParts() {
		return new ArrayList<WurmComponent>(rows);
	}

	@Override
	public WurmComponent getComponentAt(int xMouse, int yMouse) {
		if (!contains(xMouse, yMouse)) {
			return null;
		}
		for (FlexComponent row : rows) {
			if (row.contains(xMouse, yMouse)) {
				return row;
			}
		}
		return this;
	}

	// The values of the window's input fields, as the button press sends them.
	public Map<String, String> buildOutMap() {
		Map<String, String> out = new LinkedHashMap<>();
		for (Map.Entry<String, WurmInputField> e : inputs.entrySet()) {
			out.put(e.getKey(), e.getValue().getText());
		}
		return out;
	}

	public void submit(String buttonId) {
		listener.submit(this, buttonId);
	}

	public void cancel() {
		listener.cancel(this);
	}

	// A BML button: a click submits the window with the button's id.
	private class BmlButton extends WButton {
		private final String id;

		BmlButton(String id, String text) {
			super(text);
			this.id = id;
		}

		@Override
		protected void leftPressed(int xMouse, int yMouse, int clickCount) {
			submit(id);
		}
	}
}
