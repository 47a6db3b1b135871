// Stand-in for the game client's TorchFlame: only what the mod uses.
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.BuiltinTexture;

/** The flame billboard over a lit item; modifier is the item's light modifier (its kind of light). */
public class TorchFlame extends Effect {
	protected final int modifier;
	private final Matrix modelMatrix = new Matrix();
	private final float x;
	private final float y;
	private final float h;
	private float flicker = 1.0f;

	public TorchFlame(World world, float x, float y, float h, int modifier) {
		super(world);
		this.x = x;
		this.y = y;
		this.h = h;
		this.modifier = modifier;
	}

	@Override
	public boolean gameTick() {
		flicker = 0.85f + 0.15f * (float) Math.random();
		return true;
	}

	@Override
	public void render(Queue queue, float alpha) {
		World world = getWorld();
		modelMatrix.fromTranslationAndNonUniformScale(x - world.getRenderOriginX(), h, y - world.getRenderOriginY(), 0.3f * flicker,
				0.5f * flicker, 0.3f * flicker);
		Primitive p = queue.reservePrimitive();
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.vertex = Primitive.staticVertexSquareCentered2D;
		p.num = 2;
		p.texture[0] = BuiltinTexture.getWhite();
		p.blendmode = Primitive.BlendMode.ADD;
		p.depthwrite = false;
		p.nolight = true;
		p.setColor(1.0f, 0.7f * flicker, 0.3f, 1.0f);
		queue.queue(p, modelMatrix);
	}
}
