/*
 * Adds registered geometry shaders to shader programs. register maps a program name to a shader
 * resource. attach, which has to run before the program is linked, compiles that resource once and
 * attaches it. Compiled shader objects are shared by every program that uses the same resource.
 * The maps are plain HashMaps, and all calls belong on the GL thread.
 */
package com.torlenor.mod.client.graphics.core;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;

/**
 * Attaches registered geometry shaders to programs. A program without a
 * registered stage builds exactly like vanilla. Compiled shaders are cached
 * per resource, failed ones as 0.
 */
public final class GeometryStage {

    private static final Logger logger = Logger.getLogger(GeometryStage.class.getName());

    private static final Map<String, String> STAGES = new HashMap<>();
    private static final Map<String, Integer> COMPILED = new HashMap<>();

    private GeometryStage() {
    }

    public static void register(String program, String resource) {
        STAGES.put(program, resource);
    }

    public static void attach(String program, int programObject) {
        String resource = STAGES.get(program);
        if (resource == null) {
            return;
        }
        // three attached shaders already: the program has a geometry stage
        if (GL20.glGetProgrami(programObject, GL20.GL_ATTACHED_SHADERS) >= 3) {
            return;
        }
        int shader = compile(resource);
        // A failed or missing resource gives 0, and the program is then built without a geometry
        // stage.
        if (shader != 0) {
            GL20.glAttachShader(programObject, shader);
        }
    }

    private static int compile(String resource) {
        Integer known = COMPILED.get(resource);
        if (known != null) {
            return known;
        }
        int shader = 0;
        // A null source caches 0 without ever creating a shader.
        String source = ModResources.readText(resource);
        if (source != null) {
            shader = GL20.glCreateShader(GL32.GL_GEOMETRY_SHADER);
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE) {
                logger.severe("GeometryStage: " + resource + " failed to compile: "
                        + GL20.glGetShaderInfoLog(shader, 4096));
                GL20.glDeleteShader(shader);
                shader = 0;
            }
        }
        // Failures are cached too, so a broken resource is compiled and logged only once.
        COMPILED.put(resource, shader);
        return shader;
    }
}
