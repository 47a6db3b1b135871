/*
 * Queues a non-indexed triangle draw of billboard vertices from a shared vertex buffer. When the
 * GPU path is on, a material is given, the cell is close and TreeFade reports an active crossfade,
 * it queues the same vertices a second time with a blend material and a card state derived from
 * the base state.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.resources.textures.Texture;

public final class NearBillboards {

   private NearBillboards() {
   }

   public static void queue(Queue queue, VertexBuffer vbo, int offset, int vertices, Texture texture0, Texture texture1, Texture texture2, MaterialInstance mat, boolean gpu, RenderState base, boolean closeCell) {
      queueOne(queue, vbo, offset, vertices, texture0, texture1, texture2, mat, gpu, base);
      // The second pass needs all four conditions, and it is also skipped when no blend material
      // exists for this material.
      if (gpu && mat != null && closeCell && TreeFade.crossfadeActive()) {
         MaterialInstance blend = TreeFade.blendMaterial(mat);
         if (blend != null) {
            queueOne(queue, vbo, offset, vertices, texture0, texture1, texture2, blend, gpu, TreeFade.cardState(base, true));
         }
      }
   }

   private static void queueOne(Queue queue, VertexBuffer vbo, int offset, int vertices, Texture texture0, Texture texture1, Texture texture2, MaterialInstance mat, boolean gpu, RenderState state) {
      Primitive prim = queue.reservePrimitive();
      prim.type = Primitive.Type.TRIANGLES;
      prim.vertex = vbo;
      // A null index buffer makes this a non-indexed draw.
      prim.index = null;
      prim.offset = offset;
      // The count is in triangles. For example, 12 vertices give 4 triangles.
      prim.num = vertices / 3;
      prim.texture[0] = texture0;
      prim.texture[1] = texture1;
      prim.texture[2] = texture2;
      prim.texenv[0] = Primitive.TexEnv.MODULATE;
      prim.texturematrix = null;
      prim.setColor(null);
      if (mat != null) {
         prim.materialInstance = mat;
         prim.program = mat.getProgram();
         prim.bindings = mat.getProgramBindings();

         // The wind uniform is bound only on the GPU path.
         if (gpu) {
            TreeWind.bindWindUniform(prim.program, prim.bindings);
         }
      }

      prim.lightManager = null;
      prim.copyStateFrom(state);
      queue.queue(prim, null);
   }
}
