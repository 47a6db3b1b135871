// Stand-in for the game client's WurmTreeList: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;

import java.util.ArrayList;
import java.util.List;

public class WurmTreeList<T extends TreeListItem> extends FlexComponent {
	protected final WTreeListNode<T> rootNode = new WTreeListNode<>(null);
	public final List<WTreeListNode<T>> lines = new ArrayList<>();
	protected final WurmTreeList<T>.TreeListPanel treeList = new TreeListPanel();
	protected int lineHeight = 16;
	protected int sortOn;
	protected int lastSortOn;
	protected int sortOrder = 1;
	protected boolean sortRootOnly;
	protected boolean keepAutoSorted;
	protected boolean isPlayerOneInventory;

	public WurmTreeList(String name) {
		super(name);
		treeList.parent = this;
	}

	// Rebuilds the visible lines from the open nodes.
	public void recalcLines() {
		lines.clear();
		rootNode.sortOn(keepAutoSorted ? lastSortOn : sortOn, sortOrder);
		addLines(rootNode);
		treeList.setSize(treeList.width, lines.size() * lineHeight);
	}

	private void addLines(WTreeListNode<T> node) {
		for (WTreeListNode<T> c : node.children) {
			lines.add(c);
			if (c.isOpen()) {
				addLines(c);
			}
		}
	}

	public void fireUpdate() {
		recalcLines();
	}

	// Adds an item below the given node (null: the root) and shows the lines again.
	public WTreeListNode<T> addItem(WTreeListNode<T> parentNode, T item) {
		WTreeListNode<T> node = new WTreeListNode<>(item);
		(parentNode != null ? parentNode : rootNode).children.add(node);
		fireUpdate();
		return node;
	}

	@Override
	public void setLocation(int x, int y, int width, int height) {
		super.setLocation(x, y, width, height);
		treeList.setLocation(x, y, width, treeList.height);
	}

	@Override
	public WurmComponent getComponentAt(int xMouse, int yMouse) {
		return contains(xMouse, yMouse) ? this : null;
	}

	// A click selects the line under the mouse; a line with content opens or closes.
	@Override
	protected void leftPressed(int xMouse, int yMouse, int clickCount) {
		int i = (yMouse - y) / lineHeight;
		if (yMouse < y || i >= lines.size()) {
			return;
		}
		WTreeListNode<T> node = lines.get(i);
		node.setSelected(true);
		if (!node.children.isEmpty()) {
			node.setOpen(!node.isOpen());
			recalcLines();
		}
	}

	public class TreeListPanel extends FlexComponent {
		private final TextFont font = TextFont.getText();

		TreeListPanel() {
			super("tree list panel");
		}

		@Override
		protected void renderComponent(Queue queue, float alpha) {
			int yy = y;
			for (WTreeListNode<T> line : WurmTreeList.this.lines) {
				String name = line.item != null ? line.item.getName() : "";
				font.moveTo(x + 2, yy + lineHeight - 3);
				font.paint(queue, name, 1.0f, 1.0f, 1.0f, alpha);
				yy += lineHeight;
			}
		}
	}
}
