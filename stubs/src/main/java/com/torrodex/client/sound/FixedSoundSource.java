// Stand-in for the game client's FixedSoundSource: only what the mod uses.
package com.torrodex.client.sound;

// A sound played at a fixed place in the world.
public class FixedSoundSource {
	public final float x;
	public final float y;
	public final float h;

	public FixedSoundSource(float x, float y, float h) {
		this.x = x;
		this.y = y;
		this.h = h;
	}
}
