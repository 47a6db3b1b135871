// Stand-in for the game client's Primitive: only what the mod uses.
package com.torrodex.client.renderer.backend;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.resources.textures.Texture;

// One draw call's worth of state, filled in by whoever reserved it from a Queue.
public class Primitive {
	public static enum BlendMode {
		ADD, ALPHAADD, ALPHABLEND, INVERT, OPAQUE;
	}

	// Hooks into a draw: called around the draw of the primitive that carries it.
	public static interface CustomPrimitive {
		void preRender(Primitive p);

		void postRender(Primitive p);
	}

	public static enum TestFunc {
		ALWAYS, GREATEREQUAL, LESSEQUAL;
	}

	public static enum TexEnv {
		MODULATE;
	}

	public static enum Type {
		POINTS, QUADS, TRIANGLES, TRIANGLESTRIP;
	}

	public static final int MAX_TEXTURES = 8;

	// Unit squares (0..1) for screen passes; the stand-in keeps only their vertex count.
	public static final VertexBuffer staticVertexSquare2D = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, true, false, 0, 0, false, false);
	public static final VertexBuffer staticVertexSquareCentered2D = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, true, false, 0, 0, false, false);
	public static final VertexBuffer staticVertexSquareVerticalFlip2D = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, true, false, 0, 0, false, false);

	public Type type;
	public int num;
	public int offset;
	public int instanceCount;
	public VertexBuffer vertex;
	public IndexBuffer index;
	public Texture[] texture = new Texture[MAX_TEXTURES];
	public TexEnv[] texenv = new TexEnv[MAX_TEXTURES];
	public Matrix texturematrix;
	public Program program;
	public ProgramBindings bindings;
	public MaterialInstance materialInstance;
	public MaterialInstance materialInstanceInstanced;
	public CustomPrimitive custom;
	public MasterLightManager lightManager;
	public int numSecondaryLights;
	public Object clipRect;
	public int statesort;

	public BlendMode blendmode;
	public TestFunc depthtest;
	public boolean depthwrite;
	public TestFunc alphatest;
	public float alphaval;
	public boolean twosided;
	public boolean nolight;
	public boolean nofog;
	public float depthOffset;

	public float r;
	public float g;
	public float b;
	public float a;
	public Color materialColor;
	public Color secondaryColor;
	public Color specular;
	public float shininess;

	public Primitive() {
		setDefaultState();
	}

	public static Primitive createColoredSquare2D(Color color) {
		Primitive p = new Primitive();
		p.type = Type.TRIANGLESTRIP;
		p.vertex = staticVertexSquare2D;
		p.num = 2;
		p.depthtest = TestFunc.ALWAYS;
		p.depthwrite = false;
		p.setColor(color);
		return p;
	}

	public void setDefaultState() {
		blendmode = BlendMode.OPAQUE;
		depthtest = TestFunc.LESSEQUAL;
		depthwrite = true;
		alphatest = TestFunc.ALWAYS;
		alphaval = 0.0f;
		twosided = false;
		nolight = false;
		nofog = false;
		depthOffset = 0.0f;
		custom = null;
		setColor(null);
	}

	public void copyStateFrom(RenderState state) {
		blendmode = state.blendmode;
		depthtest = state.depthtest;
		depthwrite = state.depthwrite;
		alphatest = state.alphatest;
		alphaval = state.alphaval;
		twosided = state.twosided;
		nolight = state.nolight;
		nofog = state.nofog;
		depthOffset = state.depthOffset;
		custom = state.customstate;
	}

	// Everything a draw needs, state and resources.
	public void copyFrom(Primitive other) {
		type = other.type;
		num = other.num;
		offset = other.offset;
		instanceCount = other.instanceCount;
		vertex = other.vertex;
		index = other.index;
		System.arraycopy(other.texture, 0, texture, 0, MAX_TEXTURES);
		System.arraycopy(other.texenv, 0, texenv, 0, MAX_TEXTURES);
		texturematrix = other.texturematrix;
		program = other.program;
		bindings = other.bindings;
		materialInstance = other.materialInstance;
		materialInstanceInstanced = other.materialInstanceInstanced;
		custom = other.custom;
		lightManager = other.lightManager;
		numSecondaryLights = other.numSecondaryLights;
		clipRect = other.clipRect;
		statesort = other.statesort;
		blendmode = other.blendmode;
		depthtest = other.depthtest;
		depthwrite = other.depthwrite;
		alphatest = other.alphatest;
		alphaval = other.alphaval;
		twosided = other.twosided;
		nolight = other.nolight;
		nofog = other.nofog;
		depthOffset = other.depthOffset;
		r = other.r;
		g = other.g;
		b = other.b;
		a = other.a;
		materialColor = other.materialColor;
		secondaryColor = other.secondaryColor;
		specular = other.specular;
		shininess = other.shininess;
	}

	public void setBlendMode(BlendMode mode) {
		blendmode = mode;
	}

	// null means plain white.
	public void setColor(Color color) {
		if (color == null) {
			setColor(1.0f, 1.0f, 1.0f, 1.0f);
		} else {
			setColor(color.r, color.g, color.b, color.a);
		}
	}

	public void setColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
