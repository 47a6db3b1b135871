// Stand-in for the game client's WWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

public class WWindow extends FlexComponent {
	public boolean resizable;
	public boolean closeable = true;
	public boolean minimized;
	public int storedHeight;
	protected WWindow.SouthBar southBar;
	protected WWindow.Middle middle;
	protected WWindow.SideBar sideBar;

	public WWindow(String name) {
		super(name);
		this.middle = new WWindow.Middle(this);
		this.southBar = new WWindow.SouthBar(this);
		this.sideBar = new WWindow.SideBar(this);
	}

	public void setComponent(FlexComponent component) {
		middle.component = component;
		if (component != null) {
			component.parent = middle;
		}
		layout();
	}

	public void layout() {
		middle.setLocation(x, y, width, Math.max(0, height - southBar.height));
		southBar.setLocation(x, y + height - southBar.height, width, southBar.height);
		if (middle.component != null) {
			middle.component.setLocation(middle.x, middle.y, middle.width, middle.height);
		}
	}

	@Override
	public void setLocation(int x, int y, int width, int height) {
		super.setLocation(x, y, width, height);
		layout();
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		sideBar.renderComponent(queue, alpha);
		middle.renderComponent(queue, alpha);
		southBar.renderComponent(queue, alpha);
	}

	// The part under the mouse: the content first, then the bars, else the window itself.
	@Override
	public WurmComponent getComponentAt(int xMouse, int yMouse) {
		if (!contains(xMouse, yMouse)) {
			return null;
		}
		WurmComponent c = middle.component != null && !minimized ? middle.component.getComponentAt(xMouse, yMouse) : null;
		return c != null ? c : this;
	}

	@Override
	public java.util.List<WurmComponent> getParts() {
		return middle.component != null ? java.util.Collections.<WurmComponent>singletonList(middle.component)
				: java.util.Collections.<WurmComponent>emptyList();
	}

	public void toggleSize() {
		southBar.setMinimized(!minimized);
	}

	public static class Middle extends FlexComponent {
		public FlexComponent component;

		Middle(WWindow window) {
			super("middle");
			this.parent = window;
		}

		@Override
		protected void renderComponent(Queue queue, float alpha) {
			if (component != null) {
				component.renderComponent(queue, alpha);
			}
		}
	}

	public static class SideBar extends FlexComponent {
		SideBar(WWindow window) {
			super("side bar");
			this.parent = window;
		}

		@Override
		protected void renderComponent(Queue queue, float alpha) {
			fillRect(queue, 0.2f, 0.2f, 0.2f, alpha, x, y, width, height);
		}
	}

	public static class SouthBar extends FlexComponent {
		SouthBar(WWindow window) {
			super("south bar");
			this.parent = window;
			this.height = 8;
		}

		@Override
		protected void renderComponent(Queue queue, float alpha) {
			fillRect(queue, 0.2f, 0.2f, 0.2f, alpha, x, y, width, height);
		}

		public void setMinimized(boolean minimized) {
			WWindow w = (WWindow) parent;
			if (minimized == w.minimized) {
				return;
			}
			if (minimized) {
				w.storedHeight = w.height;
				w.minimized = true;
				w.setSize(w.width, height);
			} else {
				w.minimized = false;
				w.setSize(w.width, w.storedHeight);
			}
			w.layout();
		}
	}
}
