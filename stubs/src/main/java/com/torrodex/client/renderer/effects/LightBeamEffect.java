// Stand-in for the game client's LightBeamEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.BuiltinTexture;

/** A beam of light rising from a point (an altar), fading in and out over its life. */
public class LightBeamEffect extends Effect {
	private static final int LIFE_TICKS = 240;

	private final Matrix modelMatrix = new Matrix();
	private final float r;
	private final float g;
	private final float b;
	private int age;

	public LightBeamEffect(World world, float x, float y, float h, float r, float g, float b) {
		super(world);
		this.r = r;
		this.g = g;
		this.b = b;
		modelMatrix.fromTranslationAndNonUniformScale(x - world.getRenderOriginX(), h, y - world.getRenderOriginY(), 1.5f, 200.0f,
				1.5f);
	}

	@Override
	public boolean gameTick() {
		return ++age < LIFE_TICKS;
	}

	@Override
	public void render(Queue queue, float alpha) {
		float life = (age + alpha) / LIFE_TICKS;
		Primitive p = queue.reservePrimitive();
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.vertex = Primitive.staticVertexSquareCentered2D;
		p.num = 2;
		p.texture[0] = BuiltinTexture.getWhite();
		p.blendmode = Primitive.BlendMode.ADD;
		p.depthwrite = false;
		p.nolight = true;
		p.twosided = true;
		p.setColor(r, g, b, (float) Math.sin(Math.PI * Math.min(1.0f, life)));
		queue.queue(p, modelMatrix);
	}
}
