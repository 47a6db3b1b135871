// Stand-in for the game client's WTreeListNode: only what the mod uses.
package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class WTreeListNode<T extends TreeListItem> {
	public final T item;
	public final List<WTreeListNode<T>> children = new ArrayList<>();
	private boolean open;
	private boolean selected;

	public WTreeListNode(T item) {
		this.item = item;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	// Sorts the children by name; order below zero sorts descending.
	public void sortOn(int sortKey, int order) {
		Comparator<WTreeListNode<T>> byName = Comparator.comparing(n -> n.item != null ? n.item.getName() : "");
		children.sort(order < 0 ? byName.reversed() : byName);
	}
}
