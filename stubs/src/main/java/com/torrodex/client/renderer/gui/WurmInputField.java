// Stand-in for the game client's WurmInputField: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;

public class WurmInputField extends FlexComponent {
	private static final int KEY_RETURN = 28;
	private static final int KEY_ESCAPE = 1;
	private static final int KEY_BACK = 14;

	public final TextFont text = TextFont.getText();
	public String input = "";
	public String prompt = "> ";
	public boolean hasKbFocus;
	public boolean simpleInput;
	public int maxInput = 255;
	protected boolean useBgTexture = true;
	protected boolean useLocalTexture;
	private final InputFieldListener listener;
	private int editPos;
	private final float[] background = {0.1f, 0.1f, 0.1f};
	private final float[] pen = {1.0f, 1.0f, 1.0f};

	public WurmInputField(String name, InputFieldListener listener) {
		super(name);
		this.listener = listener;
		this.height = text.getHeight() + 4;
	}

	public String getText() {
		return input;
	}

	public void setTextMoveToEnd(String s) {
		String old = input;
		input = s.length() > maxInput ? s.substring(0, maxInput) : s;
		editPos = input.length();
		if (listener != null && !input.equals(old)) {
			listener.handleInputChanged(this, input);
		}
	}

	public void setMaxInput(int maxInput) {
		this.maxInput = maxInput;
	}

	public void setBackgroundColor(float r, float g, float b) {
		background[0] = r;
		background[1] = g;
		background[2] = b;
	}

	public void setPenColor(float r, float g, float b) {
		pen[0] = r;
		pen[1] = g;
		pen[2] = b;
	}

	// Typed text arrives one key at a time; Enter hands the line to the listener.
	public void keyPressed(int keyCode, char character) {
		if (keyCode == KEY_RETURN) {
			String line = input;
			setTextMoveToEnd("");
			if (listener != null) {
				listener.handleInput(line);
			}
		} else if (keyCode == KEY_ESCAPE) {
			if (listener != null) {
				listener.handleEscape(this);
			}
		} else if (keyCode == KEY_BACK) {
			if (editPos > 0) {
				input = input.substring(0, editPos - 1) + input.substring(editPos);
				editPos--;
				changed();
			}
		} else if (character >= ' ' && input.length() < maxInput) {
			input = input.substring(0, editPos) + character + input.substring(editPos);
			editPos++;
			changed();
		}
	}

	private void changed() {
		if (listener != null) {
			listener.handleInputChanged(this, input);
		}
	}

	@Override
	protected void leftPressed(int xMouse, int yMouse, int clickCount) {
		if (hud != null) {
			hud.setKeyboardFocus(this);
		}
		editPos = getEditPos(xMouse);
	}

	// The caret index under the given x, measured from the text start.
	protected int getEditPos(int xMouse) {
		int left = this.x + text.getWidth(simpleInput ? "" : prompt);
		int pos = 0;
		while (pos < input.length() && left + text.getWidth(input.substring(0, pos + 1)) <= xMouse) {
			pos++;
		}
		return pos;
	}

	public void render(Queue queue, float alpha) {
		renderComponent(queue, alpha);
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		if (!useBgTexture && !useLocalTexture) {
			fillRect(queue, background[0], background[1], background[2], alpha, this.x, this.y, this.width, this.height);
		}
		String shown = simpleInput ? input : prompt + input;
		text.moveTo(this.x + 2, this.y + this.height - 2);
		text.paint(queue, shown, pen[0], pen[1], pen[2], alpha);
	}
}
