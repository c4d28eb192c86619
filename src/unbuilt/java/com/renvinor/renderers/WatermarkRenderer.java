/*
 * Draws a bitmap as a screen-fixed watermark through the fixed-function GL10 pipeline. The bitmap
 * is copied into a texture whose sides come from Utils.upperPow2, with texture coordinates limited
 * to the part the image fills; the texture is built on the first draw and rebuilt only when
 * another Bitmap object is passed. Identity matrices place the quad directly in normalized device
 * coordinates, and both matrices are pushed and popped around the draw.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.renvinor.utils.GLUtils;
import com.renvinor.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for billboard view-space watermarks.
 */
public class WatermarkRenderer {
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	private Bitmap bitmap;
	/**
	 * -1 means no texture has been built yet.
	 */
	private int glTextureId = -1;
	
	public WatermarkRenderer() {
		// Initialize vertex buffer
		float[] vertices = new float[] {
			-1, -1, 0,
			1, -1, 0,
			-1, 1, 0,
			1, 1, 0
		};

		// Four bytes per float, in native order, in a direct buffer that GL reads in place.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 32 / 8);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}

	/**
	 *  x,y: position of watermark in view space
	 *  scale: size of the watermark relative to the viewport
	 *  aspect: width / height ratio of viewport
	 */
	public void draw(GL10 gl, Bitmap bitmap, float x, float y, float scale, float aspect) {
		// Compared by reference, so new pixels drawn into the same Bitmap do not rebuild the
		// texture.
		if (this.bitmap != bitmap && glTextureId != -1) {
			GLUtils.deleteTexture(gl, glTextureId);
			glTextureId = -1;
		}
		
		// Update texture
		if (glTextureId == -1) {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			int textureWidth = Utils.upperPow2(bitmapWidth);
			int textureHeight = Utils.upperPow2(bitmapHeight);

			// The padding stays transparent, since a new ARGB_8888 bitmap starts at zero, and the
			// image sits at the top-left corner.
			Bitmap texture = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
			texture.setDensity(bitmap.getDensity());
            Canvas canvas = new Canvas(texture);
	        canvas.drawBitmap(bitmap, 0, 0, null);
			glTextureId = GLUtils.buildMipmaps(gl, texture);
			texture.recycle();

			// Initialize texcoord buffer
			float texMaxS = (float) bitmapWidth / textureWidth;
			float texMaxT = (float) bitmapHeight / textureHeight;
			float[] texCoords = new float[] {
					0, texMaxT,
					texMaxS, texMaxT,
					0, 0,
					texMaxS, 0
			};

			ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 32 / 8);
			tbb.order(ByteOrder.nativeOrder());
			texCoordBuffer = tbb.asFloatBuffer();
			texCoordBuffer.put(texCoords);
			texCoordBuffer.position(0);
			
			this.bitmap = bitmap;
		}

		// Setup OpenGL ES state
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureId);

		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		
		gl.glAlphaFunc(GL10.GL_GREATER, 0.01f);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA); // premultiplied alpha

		// Update modelview matrix - we use view space matrices
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		// For a 200x100 bitmap, scale 0.2 and aspect 2, SX and SY are both 0.1, a tenth of the
		// viewport each way, which keeps the 2:1 shape on a 2:1 viewport.
		float watermarkScale = scale / Math.max(bitmap.getWidth(), bitmap.getHeight());
		float watermarkSX = watermarkScale * Math.min(1.0f / aspect, 1.0f) * bitmap.getWidth();
		float watermarkSY = watermarkScale * Math.min(aspect, 1.0f) * bitmap.getHeight();
		// x = 1 puts the quad's right edge at 1, -1 puts its left edge at -1, and 0 centres it.
		gl.glTranslatef(x * (1.0f - watermarkSX), y * (1.0f - watermarkSY), 0);
		gl.glScalef(watermarkSX, watermarkSY, 1);
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// Draw
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		
		gl.glColor4f(1, 1, 1, 1);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		// Clean up OpenGL ES state
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
		
		gl.glDepthMask(true);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
