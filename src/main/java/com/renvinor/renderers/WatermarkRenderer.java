/*
 * Draws a bitmap as a textured quad in screen space, on top of the scene. The constructor builds a
 * fixed quad spanning -1 to 1; draw uploads the bitmap lazily as a mipmapped power-of-two texture
 * and rebuilds it only when a different bitmap instance is passed. Each draw scales and offsets
 * the quad in the modelview matrix, sets an identity projection so the quad's coordinates are
 * normalized screen coordinates, and restores both matrices afterwards.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.renvinor.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Internal class for rendering watermark with bitmap.
 */
public class WatermarkRenderer {
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private Bitmap bitmap;
    /**
     * -1 means no texture is uploaded yet.
     */
    private int glTextureId = -1;

    public WatermarkRenderer() {
        float xmin = -1.0f;
        float xmax = 1.0f;
        float ymin = -1.0f;
        float ymax = 1.0f;
        // Triangle-strip order: bottom-left, bottom-right, top-left, top-right.
        final float[] vertices = new float[] {
                xmin, ymin, 0.0f,
                xmax, ymin, 0.0f,
                xmin, ymax, 0.0f,
                xmax, ymax, 0.0f
        };

        // Four bytes per float; native byte order is needed for GL to read the buffer.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 32 / 8);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    /**
     * renders watermark
     * @param gl
     * @param watermarkBitmap
     * @param offsetX horizontal position in normalized screen coordinates (-1 to 1)
     * @param offsetY vertical position in normalized screen coordinates (-1 to 1)
     * @param screenScale screen scale
     * @param aspect width/height ratio
     */
    public void draw(GL10 gl, Bitmap watermarkBitmap, float offsetX, float offsetY, float screenScale, float aspect) {
        // delete texture if bitmap was changed
        if (this.bitmap != watermarkBitmap && glTextureId != -1) {
            // Bitmaps are compared by reference, so a new instance with the same pixels still
            // triggers a re-upload.
            Utils.deleteTexture(gl, glTextureId);
            glTextureId = -1;
        }

        // create texture if necessary
        if (glTextureId == -1) {
            // need separate power-of-two bitmap for mipmapping
            int bmWidth = watermarkBitmap.getWidth();
            int bmHeight = watermarkBitmap.getHeight();
            int bmPowerWidth = Utils.upperPow2(bmWidth);
            int bmPowerHeight = Utils.upperPow2(bmHeight);
            Bitmap powerBitmap = Bitmap.createBitmap(bmPowerWidth, bmPowerHeight, Bitmap.Config.ARGB_8888);
            powerBitmap.setDensity(watermarkBitmap.getDensity());
            new Canvas(powerBitmap).drawBitmap(watermarkBitmap, 0, 0, null);
            glTextureId = Utils.buildMipmaps(gl, powerBitmap);
            powerBitmap.recycle();

            float u0 = 0.0f;
            // Only the original region of the padded texture is sampled; e.g. 100x60 padded to
            // 128x64 gives u1 = 0.78125 and v0 = 0.9375, with v0 on the bottom vertices so bitmap
            // rows appear top down.
            float u1 = (float)bmWidth / bmPowerWidth;
            float v1 = 0.0f;
            float v0 = (float)bmHeight / bmPowerHeight;
            final float[] texCoords = new float[] {
                    u0, v0,
                    u1, v0,
                    u0, v1,
                    u1, v1
            };

            // Initialize the texture mapping coordinate buffer
            ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 32 / 8);
            tbb.order(ByteOrder.nativeOrder());
            texCoordBuffer = tbb.asFloatBuffer();
            texCoordBuffer.put(texCoords);
            texCoordBuffer.position(0);

            // Stored only once the texture exists, so the change check above compares against the
            // uploaded bitmap.
            this.bitmap = watermarkBitmap;
        }

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureId);
        // Depth testing is turned off so the quad is never hidden; depth writes are turned back on
        // at the end.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(false);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        // Both factors are equal: the longer bitmap side maps to screenScale and aspect then
        // shrinks the wider axis.
        float scaleX = screenScale / Math.max(watermarkBitmap.getWidth(), watermarkBitmap.getHeight());
        float scaleY = screenScale / Math.max(watermarkBitmap.getWidth(), watermarkBitmap.getHeight());
        float diffX = scaleX * Math.min(1 / aspect, 1) * watermarkBitmap.getWidth();
        float diffY = scaleY * Math.min(aspect, 1) * watermarkBitmap.getHeight();
        // Offset times (1 - diff) keeps the quad inside the screen: offsetX = 1 puts its right
        // edge at 1 - diff + diff = 1.
        gl.glTranslatef(offsetX * (1 - diffX), offsetY * (1 - diffY), 0);
        gl.glScalef(diffX, diffY, 1);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        // set vertex array
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

        // set texture array
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

        // render quad
        gl.glColor4f(1, 1, 1, 1);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // return projection
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();

        // return model matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glDepthMask(true);
        // Unbinds the texture so later drawing does not sample it.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    }
}
