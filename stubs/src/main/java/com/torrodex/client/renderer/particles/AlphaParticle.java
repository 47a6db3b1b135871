// Stand-in for the game client's AlphaParticle: only what the mod uses.
package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.resources.textures.Texture;

/** A textured, blended billboard particle with a colour and a size that change over its life. */
public class AlphaParticle extends Particle {
	public static final int BLEND_ALPHA = 0;
	public static final int BLEND_ADD = 1;

	protected final ParticleValue r = new ParticleValue(1.0f);
	protected final ParticleValue g = new ParticleValue(1.0f);
	protected final ParticleValue b = new ParticleValue(1.0f);
	protected final ParticleValue a = new ParticleValue(1.0f);
	protected final ParticleValue size;
	protected Texture texture;
	protected float[] texCoord;
	protected boolean xFlip;
	protected int blendMode = BLEND_ALPHA;

	public AlphaParticle(World world, float x, float y, float h, float size, Texture texture) {
		super(world, x, y, h);
		this.size = new ParticleValue(size);
		this.texture = texture;
	}

	public boolean isVisible(Frustum frustum, float alpha) {
		return frustum == null || frustum.sphereInFrustum(getXValue(alpha), getHValue(alpha), getYValue(alpha), size.getValue(alpha)) != 0;
	}

	public ParticleValue getR() {
		return r;
	}

	public ParticleValue getG() {
		return g;
	}

	public ParticleValue getB() {
		return b;
	}

	public ParticleValue getA() {
		return a;
	}

	public ParticleValue getSize() {
		return size;
	}

	public Texture getTexture() {
		return texture;
	}

	public boolean hasTexCoords() {
		return texCoord != null;
	}

	public float[] getTexCoord() {
		return texCoord;
	}

	public boolean getXFlip() {
		return xFlip;
	}

	public int getBlendMode() {
		return blendMode;
	}
}
