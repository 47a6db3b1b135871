// Stand-in for the game client's ColorPicker: only what the mod uses.
package com.torrodex.client.util;

public class ColorPicker {
}
