// Stand-in for the game client's RenderState: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class RenderState {
	public static final RenderState RENDERSTATE_DEFAULT = new RenderState();
	public static final RenderState RENDERSTATE_ALPHABLEND = new RenderState();

	static {
		RENDERSTATE_ALPHABLEND.blendmode = Primitive.BlendMode.ALPHABLEND;
		RENDERSTATE_ALPHABLEND.depthwrite = false;
	}

	public Primitive.BlendMode blendmode = Primitive.BlendMode.OPAQUE;
	public Primitive.TestFunc depthtest = Primitive.TestFunc.LESSEQUAL;
	public boolean depthwrite = true;
	public Primitive.TestFunc alphatest = Primitive.TestFunc.ALWAYS;
	public float alphaval;
	public boolean twosided;
	public boolean nolight;
	public boolean nofog;
	public float depthOffset;
	public Primitive.CustomPrimitive customstate;
}
