/*
 * Builds a fixed quadtree of texture-coordinate quads over the unit square, where each child
 * covers one quarter of its parent's square, so a texture can be sampled for any sub-tile down to
 * the chosen depth. The whole tree is created eagerly by the public constructor, then
 * calculateTBOs fills every node's texBuf, which stays null until that call. Callers walk down
 * with getChild using node types 0 to 3.
 */
package com.renvinor.renderers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TexCoordsQuadTreeNode {
	
	public final TexCoordsQuadTreeNode parent;
	
	public final TexCoordsQuadTreeNode topLeft;
	public final TexCoordsQuadTreeNode topRight;
	public final TexCoordsQuadTreeNode bottomRight;
	public final TexCoordsQuadTreeNode bottomLeft;
	
	public final float size;
	public final float minX;
	public final float minY;
	public final float[] coords;
	public FloatBuffer texBuf;
	
	/**
	 * Each child halves the parent's size and offsets its corner by the node type, recursing until
	 * depthTillLeaf reaches 1.
	 */
	private TexCoordsQuadTreeNode(TexCoordsQuadTreeNode parent, int nodeType, int depthTillLeaf) {
		this.parent = parent;
		this.size = parent.size/2.0f;
		
		// Example: a parent with minX 0.5, minY 0 and size 0.5 gives a bottom-right child (type 2)
		// with size 0.25, minX 0.75 and minY 0.25.
		switch (nodeType) {
		case 0: // top left
			minX = parent.minX;
			minY = parent.minY;
			break;
		case 1: // top right
			minX = parent.minX + size;
			minY = parent.minY;
			break;
		case 2: // bottom right
			minX = parent.minX + size;
			minY = parent.minY + size;
			break;
		default: // bottom left
			minX = parent.minX;
			minY = parent.minY + size;
			break;
		}
		
		// The four corners are stored as x,y pairs in the order (minX, maxY), (maxX, maxY), (minX,
		// minY), (maxX, minY).
		this.coords = new float[] { minX, 		minY+size,
				  					minX+size, 	minY+size,
				  					minX, 		minY,
				  					minX+size, 	minY };
		
	    if (depthTillLeaf > 1) {
			topLeft = new TexCoordsQuadTreeNode(this, 0, depthTillLeaf-1);
			topRight = new TexCoordsQuadTreeNode(this, 1, depthTillLeaf-1);
			bottomRight = new TexCoordsQuadTreeNode(this, 2, depthTillLeaf-1);
			bottomLeft = new TexCoordsQuadTreeNode(this, 3, depthTillLeaf-1);
	    } else {
			topLeft = null;
			topRight = null;
			bottomRight = null;
			bottomLeft = null;
	    }
	}
	
	/**
	 * The root covers 0 to 1 on both axes; maxDepth counts levels including the root, so 1 yields
	 * a single leaf.
	 */
	public TexCoordsQuadTreeNode(int maxDepth) {
		// root node constructor
		this.parent = null;
		this.size = 1.0f;
		this.minX = 0.0f;
		this.minY = 0.0f;
		
		this.coords = new float[] { minX, 		minY+size,
								  	minX+size, 	minY+size,
								  	minX, 		minY,
								  	minX+size, 	minY };
		
	    if (maxDepth > 1) {
			topLeft = new TexCoordsQuadTreeNode(this, 0, maxDepth-1);
			topRight = new TexCoordsQuadTreeNode(this, 1, maxDepth-1);
			bottomRight = new TexCoordsQuadTreeNode(this, 2, maxDepth-1);
			bottomLeft = new TexCoordsQuadTreeNode(this, 3, maxDepth-1);
	    } else {
			topLeft = null;
			topRight = null;
			bottomRight = null;
			bottomLeft = null;
	    }
	}

	public void calculateTBOs(GL10 gl) {
		// Calculate float tex coordinate buffers for the whole tree
		ByteBuffer tbb = ByteBuffer.allocateDirect(this.coords.length * (32 / 8));
		tbb.order(ByteOrder.nativeOrder());
		texBuf = tbb.asFloatBuffer();
		texBuf.put(this.coords);
		texBuf.position(0);
		
		if (this.topLeft != null) {
			topLeft.calculateTBOs(gl);
			topRight.calculateTBOs(gl);
			bottomRight.calculateTBOs(gl);
			bottomLeft.calculateTBOs(gl);
		}
	}
	
	/**
	 * Any value other than 0, 1 or 2 returns bottomLeft, and a leaf returns null.
	 */
	public TexCoordsQuadTreeNode getChild(int nodeType) {
		switch (nodeType) {
		case 0: // top left
			return this.topLeft;
		case 1: // top right
			return this.topRight;
		case 2: // bottom right
			return this.bottomRight;
		default: // bottom left
			return this.bottomLeft;
		}
	}
}
