// Stand-in for the game client's MobileModelRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.ColladaAnimationJob;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.ForwardKinematics;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.math.Vector3f;

/** A creature or vehicle drawn from a model: keeps its model transform, colours and gear. */
public class MobileModelRenderable extends CreatureCellRenderable {
	protected final Matrix renderModel = new Matrix();
	protected final Vector3f renderPosition = new Vector3f();
	/** Server targets: x, y, h and yaw. */
	protected final float[] posTargets = new float[4];
	protected final MountItems mountItems = new MountItems();
	protected boolean isCreature = true;
	protected boolean hitched;
	protected boolean hasColor;
	protected float paintRed = 1.0f;
	protected float paintGreen = 1.0f;
	protected float paintBlue = 1.0f;
	protected float paintAlpha = 1.0f;
	protected Color color = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	protected Color secondaryColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	protected float animTime;
	protected final ForwardKinematics kinematics = new ForwardKinematics();

	public MobileModelRenderable(long id, CreatureData creatureData, ResourceUrl modelName, float x, float y, float h, float yaw, int layer) {
		super(id, creatureData, modelName, x, y, h, yaw, layer);
	}

	@Override
	public void setPosition(float x, float y, float h, float yaw) {
		super.setPosition(x, y, h, yaw);
		if (posTargets != null) {
			posTargets[0] = x;
			posTargets[1] = y;
			posTargets[2] = h;
			posTargets[3] = yaw;
		}
	}

	public void animTick(float seconds) {
		applyAnim(seconds);
	}

	/** Advances the clip and hands the skeleton's pose to the animation handler. */
	protected void applyAnim(float seconds) {
		float previousTime = animTime;
		animTime += seconds;
		if (isLoaded() && modelWrapper.isCollada()) {
			ColladaModel model = ((AbstractColladaModelData) modelWrapper.getModelData()).getModel();
			ColladaAnimation animation = modelWrapper.getAnimation("idle");
			ColladaAnimationHandler.getInstance().submit(new ColladaAnimationJob(model, kinematics, animation, animation, previousTime, animTime, seconds));
		}
	}

	// Places the model for the frame, relative to the world's render origin.
	public void prepareRender(float alpha) {
		setRenderPos(alpha);
		renderPosition.set(x - world.getRenderOriginX(), h, y - world.getRenderOriginY());
		renderModel.setTranslation(renderPosition.x, renderPosition.y, renderPosition.z);
	}

	public void render(Queue queue) {
		overrideMaskTextures();
		Color primary = getRenderColor();
		Color secondary = secondaryColor;
		if (primary == null || secondary == null || !isLoaded()) {
			return;
		}
		modelWrapper.render(queue, renderModel, primary, secondary, null, null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_NORMAL, 0, 1.0f, TriangleMesh.LODLevel.NONE);
	}

	public void renderTransparent(Queue queue) {
	}

	public void renderEquipment(Queue queue) {
	}

	public Color getRenderColor() {
		return hasColor ? new Color(paintRed, paintGreen, paintBlue, paintAlpha) : color;
	}

	protected void overrideMaskTextures() {
	}

	public MountItems getMountItems() {
		return mountItems;
	}

	public boolean hasColor() {
		return hasColor;
	}

	public boolean isLoaded() {
		return modelWrapper != null && modelWrapper.isLoaded();
	}
}
