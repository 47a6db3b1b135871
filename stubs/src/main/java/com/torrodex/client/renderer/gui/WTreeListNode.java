// Stand-in for the game client's WTreeListNode: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WTreeListNode<T> {
}
