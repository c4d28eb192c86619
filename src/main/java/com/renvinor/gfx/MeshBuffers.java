/*
 * Converts a SubMesh into direct float buffers that the fixed-function GL10 client-array calls can
 * read, and draws them. load must run before draw. It maps the submesh type to a GL primitive
 * mode, records the vertex count of each run, and copies positions, normals and texture
 * coordinates. It also expands the run-length color list into one RGBA entry per vertex. draw then
 * binds whichever arrays exist and issues one glDrawArrays per recorded run.
 */
package com.renvinor.gfx;

import com.google.protobuf.ByteString;
import com.renvinor.utils.ColorConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class MeshBuffers {
  private FloatBuffer vertices;
  private FloatBuffer normals;
  private FloatBuffer texCoords;
  private FloatBuffer colors;
  private int[] counts;
  /**
   * -1 means no mode has been chosen yet; load either replaces it or throws.
   */
  private int primitiveMode = -1;
  private String name;

  public MeshBuffers() {
  }

  /**
   * GL pointer calls need direct, native-order memory. On OutOfMemoryError the allocation is
   * retried once after requesting a collection, and a second failure propagates.
   */
  private static ByteBuffer allocateDirectBuffer(int capacity) {
    ByteBuffer buffer;
    try {
      buffer = ByteBuffer.allocateDirect(capacity);
    } catch (OutOfMemoryError e) {
      System.gc();
      buffer = ByteBuffer.allocateDirect(capacity);
    }
    return buffer.order(ByteOrder.nativeOrder());
  }

  private FloatBuffer toFloatBuffer(ByteString array) {
    if (array == null) {
      return null;
    }
    
    // The submesh bytes are read as little-endian floats and copied into native order, so the
    // result is correct on either byte order. Resetting the position to 0 lets GL read from the
    // first float.
    FloatBuffer tmp = array.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN)
            .asFloatBuffer();
    FloatBuffer buffer = allocateDirectBuffer(array.size())
            .asFloatBuffer();
    buffer.put(tmp);
    buffer.position(0);

    return buffer;
  }

  public void load(SubMesh mesh) {
    primitiveMode = -1;
    switch (mesh.getType()) {
      case POINTS:
        primitiveMode = GL10.GL_POINTS;
        break;
      case LINES:
        primitiveMode = GL10.GL_LINES;
        break;
      case LINE_STRIPS:
        primitiveMode = GL10.GL_LINE_STRIP;
        break;
      case TRIANGLES:
        primitiveMode = GL10.GL_TRIANGLES;
        break;
      case TRIANGLE_STRIPS:
        primitiveMode = GL10.GL_TRIANGLE_STRIP;
        break;
      case TRIANGLE_FANS:
        primitiveMode = GL10.GL_TRIANGLE_FAN;
        break;
      default:
        throw new RuntimeException("Unsupported submesh type");
    }

    // Each vertex later takes 16 color bytes (4 floats of 4 bytes each). The running total is
    // therefore kept within Integer.MAX_VALUE / 16 so that numVertices * 16 cannot overflow. For
    // example, with numVertices already at 100, any count above 134217727 - 100 is rejected.
    // Negative counts are rejected too.
    int numVertices = 0;
    counts = new int[mesh.getVertexCountsCount()];
    for (int i = 0; i < mesh.getVertexCountsCount(); i++) {
      counts[i] = mesh.getVertexCounts(i);
      if (counts[i] < 0 || counts[i] > Integer.MAX_VALUE / 16 - numVertices) {
        throw new RuntimeException("Invalid submesh vertex count");
      }
      numVertices += counts[i];
    }
    name = mesh.getName();

    vertices = toFloatBuffer(mesh.getPositions());
    normals = toFloatBuffer(mesh.getNormals());
    texCoords = toFloatBuffer(mesh.getTexCoords());

    colors = allocateDirectBuffer(numVertices * 16).asFloatBuffer();

    // Each entry packs a vertex count in the high 32 bits and a color in the low 32 bits
    for (int i = 0; i < mesh.getColorsCount(); i++) {
      int count = (int) (mesh.getColors(i) >> 32);
      int color = (int) mesh.getColors(i);
      // remaining() counts floats, so dividing by 4 gives how many vertices still have color
      // space. A run that would write past the numVertices slots throws instead. For example, a
      // count of 5 consumes 20 floats.
      if (count < 0 || count > colors.remaining() / 4) {
        throw new RuntimeException("Invalid submesh color count");
      }

      float[] rgba = ColorConverter.toFloats(color);
      // Only the RGB values of the converted color are used; alpha is written as 1.0 for every
      // vertex.
      float[] data = new float[count * 4];

      for (int j = 0; j < count; j++) {
        data[j << 2] = rgba[0];
        data[(j << 2) + 1] = rgba[1];
        data[(j << 2) + 2] = rgba[2];
        data[(j << 2) + 3] = 1.0f;
      }

      colors.put(data);
    }

    // Rewinds so that GL reads colors from vertex 0. Slots not reached by any color run keep the
    // zeros of the fresh direct buffer.
    colors.position(0);
  }

  public void draw(GL10 gl, boolean useColor) {
    // counts stays null until load has run, and in that case nothing is drawn.
    if (counts == null) {
      return;
    }

    if (vertices != null) {
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
    }
    if (normals != null) {
      gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
      gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
    }
    if (texCoords != null) {
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
    }
    if (useColor && colors != null) {
      gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
      gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
    }

    // Runs are stored back to back, so each draw starts where the previous one ended. For example,
    // counts {4, 3} draw vertices 0-3 and then 4-6.
    int start = 0;
    for (int count : counts) {
      gl.glDrawArrays(primitiveMode, start, count);
      start += count;
    }

    // The enabled arrays are switched off again so that later GL draws do not inherit them.
    if (useColor && colors != null) {
      gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
    if (texCoords != null) {
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }
    if (normals != null) {
      gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    }
    if (vertices != null) {
      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
  }

  public String getName() {
    return name;
  }

  /**
   * Byte footprint is taken as each buffer's capacity in floats times 4 bytes.
   */
  public int getSize() {
    int size = 0;

    size += vertices.capacity() * 4;
    size += normals.capacity() * 4;
    size += texCoords.capacity() * 4;
    size += colors.capacity() * 4;

    return size;
  }
}
