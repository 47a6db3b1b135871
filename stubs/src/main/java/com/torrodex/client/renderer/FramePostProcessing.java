// Stand-in for the game client's FramePostProcessing: only what the mod uses.
package com.torrodex.client.renderer;

import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;

// Copies the finished frame to the screen; -1 as width forces the targets to be made again.
public class FramePostProcessing {
	private static final int GL_RGBA = 0x1908;
	private static final int GL_RGBA8 = 0x8058;

	private int width = -1;
	private int height = -1;
	private FBO sceneTarget;

	public void sizeChanged(int width, int height) {
		this.width = width;
		this.height = height;
		sceneTarget = new FBO(width, height, true, true, false, false, false, GL_RGBA, new int[] { GL_RGBA8 });
		sceneTarget.init();
	}


	// Queues the scene as one screen quad on the output queue.
	public void finishPostprocess(Queue output) {
		Primitive p = output.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.depthtest = Primitive.TestFunc.ALWAYS;
		p.depthwrite = false;
		p.texture[0] = sceneTarget != null ? sceneTarget.getTexture() : null;
		output.queue(p, null);
	}
}
