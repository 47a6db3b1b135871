// Stand-in for the game client's ContainerComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class ContainerComponent {
}
