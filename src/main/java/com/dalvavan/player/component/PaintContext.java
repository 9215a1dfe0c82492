package com.dalvavan.player.component;

/**
 * Drawing calls whose matching *IsSupported method returns false may not be implemented, so
 * components should check those methods before relying on them.
 */
public interface PaintContext
{
	/**
	 * Tests if a specified area intersects an area. This is
	 * used by the players components to determine which parts of
	 * it's drawing sequence must effectively be rendered.
	 * @param x the origin point x coordinate
	 * @param y the origin point y coordinate
	 */
	public boolean intersects(int x, int y, int width, int height);

	/**
	 * This filter method sets the graphics clip to the given
	 * rectangle.  The rendering operations have no effect outside
	 * of the clipping area.
	 */
	public void reduceClip(int x, int y, int width, int height);

	/**
	 * Restores the clip.
	 */
	public void restoreClip();

	/**
	 * Get the height of a string, according to a font characteristics.
	 */
	public int getFontHeight(int size, int style, int face);

	/**
	 * Draws the specified rectangle.
	 * The left and right edges of the rectangle are at
	 * <code>x</code> and <code>x&nbsp;+&nbsp;width</code>.
	 * The top and bottom edges are at
	 * <code>y</code> and <code>y&nbsp;+&nbsp;height</code>.
	 * @param x   the <i>x</i> coordinate of the rectangle to be drawn.
	 * @param y   the <i>y</i> coordinate of the rectangle to be drawn.
	 * @param width the width of the rectangle to be drawn.
	 * @param height the height of the rectangle to be drawn.
	 */
	public void rectangle(int x, int y, int width, int height, int foregroundColor, int backgroundColor);

	/**
	 * Draws a line between the
	 * points <code>(x1,&nbsp;y1)</code> and <code>(x2,&nbsp;y2)</code>
	 * in this graphics context's coordinate system.
	 * @param x1   the first point's <i>x</i> coordinate.
	 * @param y1   the first point's <i>y</i> coordinate.
	 * @param x2   the second point's <i>x</i> coordinate.
	 * @param y2   the second point's <i>y</i> coordinate.
	 */
	public void line(int x1, int y1, int x2, int y2, int color);

	/**
	 * Draws a text string
	 * according to the specified font characteristics.
	 * @param text the string to be drawn.
	 * @param x   the left coordinate.
	 * @param y   the top coordinate.
	 */
	public void text(String text, int size, int style, int face, int x, int y, int penColor, int outlineColor);

	/**
	 * Draws a wrapped text string
	 * according to the specified font characteristics.
	 * @param text the string to be drawn.
	 * @param x   the left coordinate.
	 * @param y   the top coordinate.
	 */
	public void wrappedText(String text, int width, int size, int style, int face, int x, int y, int penColor, int outlineColor);

	/**
	 * Draws the outline of a circular or elliptical arc covering the specified
	 * rectangle.
	 */
	public void oval(int x, int y, int width, int height, int foregroundColor, int backgroundColor);

	/**
	 * Draws the specified rounded corner rectangle.
	 * The left and right edges of the rectangle are at
	 * <code>x</code> and <code>x&nbsp;+&nbsp;width</code>.
	 * The top and bottom edges are at
	 * <code>y</code> and <code>y&nbsp;+&nbsp;height</code>.
	 * @param x   the <i>x</i> coordinate of the rectangle to be drawn.
	 * @param y   the <i>y</i> coordinate of the rectangle to be drawn.
	 * @param width the width of the rectangle to be drawn.
	 * @param height the height of the rectangle to be drawn.
	 * @param arcWidth The horizontal diameter of the arc at the four corners.
	 * @param arcHeight The vertical diameter of the arc at the four corners.
	 */
	
	public void roundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight, int foregroundColor, int backgroundColor);

	/**
	 * Draws a region of the given image. Whether source and destination
	 * rectangles may differ in size is told by #imageScalingIsSupported.
	 * @param image the component's image.
	 */
	public void image(
		Image image,
		int clipX, int clipY, 
		int clipWidth, int clipHeight,
		int x, int y, 
		int width, int height,
		int alpha,
		boolean hasTransparency);

	/**
	 * Fills a closed polygon defined by arrays of <i>x</i> and
	 * <i>y</i> coordinates.
	 * @param xPoints an array of <code>x</code> coordinates.
	 * @param yPoints an array of <code>y</code> coordinates.
	 */
	public void polygon(int[] xPoints, int[] yPoints, int foregroundColor, int backgroundColor);

	/**
	 * Draws a sequence of connected lines defined by
	 * arrays of <i>x</i> and <i>y</i> coordinates.
	 * Each pair of (<i>x</i>,&nbsp;<i>y</i>) coordinates defines a point.
	 * @param xPoints an array of <code>x</code> coordinates.
	 * @param yPoints an array of <code>y</code> coordinates.
	 */
	public void polyline(int[] xPoints, int[] yPoints, int color);

	/**
	 * Gives information about the implementation
	 * of #rectangle and #roundRectangle.
	 */
	public boolean roundRectangleIsSupported();

	/**
	 * Gives information about the implementation of #oval.
	 */
	public boolean ovalIsSupported();

	/**
	 * Gives information about the implementation
	 * of #polygon.
	 */
	public boolean filledPolygonIsSupported();

	/**
	 * Gives information about the implementation of #image,
	 * if the role is a mask.
	 */
	public boolean imageAlphaIsSupported();

	/**
	 * Gives information about the
	 * implementation of #image, if the source rectangle and
	 * the destination rectangle have different dimensions : it has to scale the template.
	 */
	public boolean imageScalingIsSupported();
}
