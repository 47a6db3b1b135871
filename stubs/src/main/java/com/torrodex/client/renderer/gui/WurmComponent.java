// Stand-in for the game client's WurmComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;

public class WurmComponent {
	public static HeadsUpDisplay hud;
	public static int SCREEN_WIDTH = 1280;
	public static int SCREEN_HEIGHT = 720;

	public final String name;
	public int x;
	public int y;
	public int width;
	public int height;
	public WurmComponent parent;

	public WurmComponent(String name) {
		this.name = name;
	}

	public void setLocation(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean contains(int xMouse, int yMouse) {
		return xMouse >= x && yMouse >= y && xMouse < x + width && yMouse < y + height;
	}

	boolean isAvailable() {
		return true;
	}

	public WurmComponent getComponentAt(int xMouse, int yMouse) {
		return contains(xMouse, yMouse) ? this : null;
	}

	// Adds the hover text for the point under the mouse; nothing by default.
	public void pick(PickData pickData, int xMouse, int yMouse) {
	}

	// The components shown inside this one, for listing the HUD.
	public java.util.List<WurmComponent> getParts() {
		return java.util.Collections.emptyList();
	}

	public void gameTick() {
	}

	protected void renderComponent(Queue queue, float alpha) {
	}

	// Draws the component fully opaque, as the HUD renderer does.
	public void render(Queue queue) {
		renderComponent(queue, 1.0f);
	}

	// Draws nothing: the stand-in has no renderer.
	protected void fillRect(Queue queue, float r, float g, float b, float a, float x, float y, float w, float h) {
	}

	protected void leftPressed(int xMouse, int yMouse, int clickCount) {
	}

	protected void leftReleased(int xMouse, int yMouse) {
	}

	protected void rightPressed(int xMouse, int yMouse, int clickCount) {
	}

	protected void mouseDragged(int xMouse, int yMouse) {
	}

	protected void mouseMoved(int xMouse, int yMouse) {
	}
}
