// Stand-in for the game client's WurmPopup: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.shared.constants.PlayerAction;

import java.util.ArrayList;
import java.util.List;

public class WurmPopup extends FlexComponent {
	private static final int ROW_PAD = 4;

	public final String id;
	public final String title;
	public final TextFont text = TextFont.getText();
	public final TextFont textBold = TextFont.getBoldText();
	private final List<FlexComponent> components = new ArrayList<>();
	// What the menu's actions are for: the right-clicked objects.
	long[] targets = new long[0];

	public WurmPopup(String id, String title, int x, int y, boolean offset) {
		super(id);
		this.id = id;
		this.title = title;
		setPosition(x, y);
		if (title != null) {
			addComponent(new WurmLabel(title));
		}
	}

	public List<FlexComponent> getComponents() {
		return components;
	}

	private void addComponent(FlexComponent c) {
		c.parent = this;
		components.add(c);
		recalculateWidth();
		performLayout();
	}

	public void addButton(WurmPopup.WPopupAbstractButton button) {
		addComponent(button);
	}

	public void layout() {
		performLayout();
	}

	protected void recalculateWidth() {
		int w = 0;
		for (FlexComponent c : components) {
			String label = c instanceof WButton ? ((WButton) c).label : c.name;
			w = Math.max(w, text.getWidth(label) + 2 * ROW_PAD);
		}
		width = w;
	}

	// Stacks the rows top to bottom.
	protected void performLayout() {
		int yy = y;
		for (FlexComponent c : components) {
			c.setLocation(x, yy, width, text.getHeight() + ROW_PAD);
			yy += c.height;
		}
		height = yy - y;
	}

	@Override
	public void setPosition(int x, int y) {
		super.setPosition(x, y);
		performLayout();
	}

	@Override
	public List<WurmComponent> getParts() {
		return new ArrayList<WurmComponent>(components);
	}

	// The row under the mouse, else the popup itself.
	@Override
	public WurmComponent getComponentAt(int xMouse, int yMouse) {
		if (!contains(xMouse, yMouse)) {
			return null;
		}
		for (FlexComponent c : components) {
			if (c.contains(xMouse, yMouse)) {
				return c;
			}
		}
		return this;
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		fillRect(queue, 0.1f, 0.1f, 0.1f, alpha, x, y, width, height);
		for (FlexComponent c : components) {
			c.renderComponent(queue, alpha);
		}
	}

	public class WPopupAbstractButton extends WButton {
		public boolean hovered;
		protected WurmPopup submenu;

		public WPopupAbstractButton(String label) {
			super(label);
		}

		public WurmPopup getSubmenu() {
			return submenu;
		}

		@Override
		protected void mouseMoved(int xMouse, int yMouse) {
			hovered = true;
			if (submenu != null && hud != null) {
				hud.showNewPopupSubmenu(WurmPopup.this, submenu);
			}
		}
	}

	public class WPopupActionButton extends WPopupLiveButton {
		public final PlayerAction action;
		public String keybindString;
		public String temporaryKeybindString;
		public float temporaryKeybindOpacity;

		public WPopupActionButton(PlayerAction action, String keybindString) {
			super(action.getName());
			this.action = action;
			this.keybindString = keybindString;
		}

		// Clicking an action sends it for the menu's targets.
		@Override
		protected void handleLeftClick() {
			if (hud != null) {
				hud.sendAction(action, targets);
			}
		}
	}

	public class WPopupLiveButton extends WPopupAbstractButton {
		public WPopupLiveButton(String label) {
			super(label);
		}

		@Override
		protected void leftPressed(int xMouse, int yMouse, int clickCount) {
			handleLeftClick();
			if (hud != null) {
				hud.hideComponent(WurmPopup.this);
			}
		}

		protected void handleLeftClick() {
		}
	}
}
