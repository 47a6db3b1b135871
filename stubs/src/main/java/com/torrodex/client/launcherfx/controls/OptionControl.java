// Stand-in for the game client's OptionControl: only what the mod uses.
package com.torrodex.client.launcherfx.controls;

public class OptionControl {
}
