// Stand-in for the game client's CustomParticleEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.terrain.weather.Weather;

/** A server-defined particle effect at a point; outdoors it dims under clouds. */
public class CustomParticleEffect extends Effect {
	protected final String name;
	protected final int lifeTicks;
	protected float brightness = 1.0f;
	private int age;

	public CustomParticleEffect(World world, String name, int lifeTicks) {
		super(world);
		this.name = name;
		this.lifeTicks = lifeTicks;
	}

	@Override
	public boolean gameTick() {
		brightness = 1.0f - 0.4f * Weather.getInstance().getCloudiness();
		return lifeTicks <= 0 || ++age < lifeTicks;
	}
}
