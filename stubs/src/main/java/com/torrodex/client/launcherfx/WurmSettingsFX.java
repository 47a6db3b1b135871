// Stand-in for the game client's WurmSettingsFX: only what the mod uses.
package com.torrodex.client.launcherfx;

public class WurmSettingsFX {
}
