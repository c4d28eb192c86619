/*
 * Creates and manages a single GL10 2D texture object from TextureImage data. loadTexture uploads
 * one base level, and loadMipmaps uploads a list of levels starting at level 0. Both first release
 * any texture already held, generate a new id, bind it and set filtering and wrapping before
 * uploading. A textureId of -1 marks that no GL texture is held, and release, bind and isReleased
 * all check for it. dataSize records the byte count of the level-0 upload.
 */
package com.renvinor.gfx;

import android.annotation.TargetApi;
import android.opengl.ETC1Util;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * ETC1Util needs API level 8.
 */
@TargetApi(8)
public final class Texture {
  private int textureId = -1;
  private int dataSize = 0;

  private static int toGlWrap(TextureParams.WrapMode wrapMode) {
    switch (wrapMode) {
      case CLAMP:
        return GL10.GL_CLAMP_TO_EDGE;
      default:
        return GL10.GL_REPEAT;
    }
  }

  /**
   * Mipmapped minification filters are used only when hasMipmaps is true, and BILINEAR always uses
   * plain GL_LINEAR. Without params, the defaults are trilinear-style filtering and repeat
   * wrapping. An unrecognised filter leaves the filters untouched but still sets wrapping.
   */
  private void applyParameters(GL10 gl, TextureParams params, boolean hasMipmaps) {
    if (params != null) {
      switch (params.getFilter()) {
        case NEAREST:
          gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, hasMipmaps ? GL10.GL_NEAREST_MIPMAP_NEAREST : GL10.GL_NEAREST);
          gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
          break;
        case BILINEAR:
          gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
          gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
          break;
        case TRILINEAR:
          gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, hasMipmaps ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
          gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
          break;
        default:
          break;
      }

      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, toGlWrap(params.getWrapS()));
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, toGlWrap(params.getWrapT()));
    } else {
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, hasMipmaps ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
    }
  }

  private void uploadLevel(GL10 gl, int level, TextureImage image) {
    ByteString data = image.getData();

    int internalFormat = -1;
    switch (image.getFormat()) {
      case LUMINANCE8:
        internalFormat = GL10.GL_LUMINANCE;
        break;
      case RGB8:
        internalFormat = GL10.GL_RGB;
        break;
      case RGBA8:
        internalFormat = GL10.GL_RGBA;
        break;
      case ETC1_RGB8:
        // ETC1Util reads the compressed stream and uploads it itself. Setting data to null skips
        // the uncompressed upload below, so dataSize is not updated for this level.
        try {
          ETC1Util.ETC1Texture t = ETC1Util.createTexture(data.newInput());
          ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, level, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, t);
          data = null;
        } catch (IOException e) {
          throw new RuntimeException("Failed to load ETC1 texture");
        }
        break;
      default:
        break;
    }

    if (data != null) {
      // The bytes are copied into a native-order direct buffer for GL. They are uploaded as
      // unsigned bytes, with the same value used as both the internal and the source format.
      ByteBuffer buf = ByteBuffer.allocateDirect(data.size());
      buf.order(ByteOrder.nativeOrder());

      buf.put(data.asReadOnlyByteBuffer());
      buf.position(0);

      gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, internalFormat, image.getWidth(), image.getHeight(), 0, internalFormat, GL10.GL_UNSIGNED_BYTE, buf);

      // Only the base level's byte count is stored, so the other mipmap levels do not add to
      // dataSize.
      if (level == 0) {
        dataSize = data.size();
      }
    }
  }

  public void loadTexture(GL10 gl, TextureImage image) {
    release(gl);

    // A zero or negative dimension leaves the object released, with no GL texture.
    if (image.getWidth() <= 0 || image.getHeight() <= 0) {
      return;
    }

    int[] ids = new int[1];
    gl.glGenTextures(1, ids, 0);
    textureId = ids[0];

    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    applyParameters(gl, image.getParams(), false);
    uploadLevel(gl, 0, image);
  }

  public void loadMipmaps(GL10 gl, List<TextureImage> levels) {
    release(gl);

    if (levels.size() == 0) {
      return;
    }

    int[] ids = new int[1];
    gl.glGenTextures(1, ids, 0);
    textureId = ids[0];

    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    for (int i = 0; i < levels.size(); i++) {
      TextureImage level = levels.get(i);
      if (i == 0) {
        // The list counts as a full mipmap chain only when its length matches the base size. A
        // 256x256 base needs 9 levels (256 down to 1), and 2 * 256 = 512 = 1 << 9. With fewer
        // levels, minification falls back to filters without mipmaps.
        boolean hasMipmaps = 2 * Math.max(level.getWidth(), level.getHeight()) == (1 << levels.size());
        applyParameters(gl, level.getParams(), hasMipmaps);
      }
      uploadLevel(gl, i, level);
    }
  }

  public boolean isReleased() {
    return (textureId == -1) ? true : false;
  }

  public void release(GL10 gl) {
    // When nothing is held, this only resets the fields.
    if (textureId != -1) {
      int[] ids = new int[] { textureId };
      gl.glDeleteTextures(1, ids, 0);
    }
    textureId = -1;
    dataSize = 0;
  }

  public void bind(GL10 gl) {
    // Does nothing when no texture is held, which leaves the previous binding in place.
    if (textureId != -1) {
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }
  }

  public int getDataSize() {
    return dataSize;
  }
}
