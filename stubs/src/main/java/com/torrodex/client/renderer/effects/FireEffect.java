// Stand-in for the game client's FireEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

import org.lwjgl.util.vector.Vector4f;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.Particle;
import com.torrodex.client.renderer.particles.ParticleValue;
import com.torrodex.client.renderer.particles.SmokeParticle;
import com.torrodex.math.Vector3f;

/** A fire at a point (x, y, height in z): spawns flame particles each tick and lights its surroundings. */
public class FireEffect extends Effect implements LightSource {
	protected final Vector3f position;
	protected final ParticleValue color = new ParticleValue(1.0f);
	protected CellRenderable cellRenderable;
	protected float radius = 0.5f;
	protected float sizeScale = 1.0f;
	protected float hSmokeOffset = 1.0f;
	protected float lightsHOffset = 0.5f;
	private boolean alive = true;
	private int ticks;

	public FireEffect(World world, float x, float y, float h) {
		super(world);
		this.position = new Vector3f(x, y, h);
	}

	@Override
	public boolean gameTick() {
		color.setValue(0.8f + 0.2f * (float) Math.random());
		addParticle(new KeyframeAlphaParticle(getWorld(), position.x, position.y, position.z, radius * sizeScale, null));
		if (++ticks % 4 == 0) {
			addParticle(new SmokeParticle(getWorld(), position.x, position.y, position.z + hSmokeOffset, radius * sizeScale * 2.0f, null));
		}
		return alive;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	/** How far above the fire its light sits. */
	public void setLightsHOffset(float lightsHOffset) {
		this.lightsHOffset = lightsHOffset;
	}

	protected void addParticle(Particle particle) {
		getWorld().getWorldRenderer().addParticle(particle);
	}

	public void kill() {
		alive = false;
	}

	@Override
	public Color getLightColor(float alpha) {
		float f = color.getValue(alpha);
		return new Color(f, f * 0.6f, f * 0.3f, 1.0f);
	}

	@Override
	public Vector4f getLightPosition(float alpha) {
		return new Vector4f(position.x, position.z + lightsHOffset, position.y, 1.0f);
	}

	@Override
	public float getLightSize(float alpha) {
		return 8.0f * sizeScale;
	}

	@Override
	public int getLightModifier(float alpha) {
		return 0;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}
}
