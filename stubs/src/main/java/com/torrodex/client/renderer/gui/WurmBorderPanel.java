// Stand-in for the game client's WurmBorderPanel: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

// Up to five parts by position: 0 north, 1 south, 2 west, 3 east, 4 center.
public class WurmBorderPanel extends FlexComponent {
	private final FlexComponent[] parts = new FlexComponent[5];

	public WurmBorderPanel(String name) {
		super(name);
	}

	public void setComponent(FlexComponent component, int position) {
		parts[position] = component;
		if (component != null) {
			component.parent = this;
		}
	}

	// North and south keep their heights, west and east their widths; the center takes the rest.
	@Override
	public void setLocation(int x, int y, int width, int height) {
		super.setLocation(x, y, width, height);
		int top = y;
		int bottom = y + height;
		int left = x;
		int right = x + width;
		if (parts[0] != null) {
			parts[0].setLocation(x, top, width, parts[0].height);
			top += parts[0].height;
		}
		if (parts[1] != null) {
			bottom -= parts[1].height;
			parts[1].setLocation(x, bottom, width, parts[1].height);
		}
		if (parts[2] != null) {
			parts[2].setLocation(left, top, parts[2].width, bottom - top);
			left += parts[2].width;
		}
		if (parts[3] != null) {
			right -= parts[3].width;
			parts[3].setLocation(right, top, parts[3].width, bottom - top);
		}
		if (parts[4] != null) {
			parts[4].setLocation(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
		}
	}

	@Override
	public java.util.List<WurmComponent> getParts() {
		java.util.List<WurmComponent> l = new java.util.ArrayList<>();
		for (FlexComponent c : parts) {
			if (c != null) {
				l.add(c);
			}
		}
		return l;
	}

	@Override
	public WurmComponent getComponentAt(int xMouse, int yMouse) {
		if (!contains(xMouse, yMouse)) {
			return null;
		}
		for (FlexComponent c : parts) {
			WurmComponent hit = c != null ? c.getComponentAt(xMouse, yMouse) : null;
			if (hit != null) {
				return hit;
			}
		}
		return this;
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		for (FlexComponent c : parts) {
			if (c != null) {
				c.renderComponent(queue, alpha);
			}
		}
	}
}
