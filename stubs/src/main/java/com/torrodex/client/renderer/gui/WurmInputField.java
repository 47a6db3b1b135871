// Stand-in for the game client's WurmInputField: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmInputField extends FlexComponent {
}
