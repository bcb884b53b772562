package com.galtefen.whatsthatface.wrapper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.opencv.core.Scalar;

/**
 * Class for drawing on picture
 */
@Deprecated
public class KPrinter {

	Canvas c;
	double scale;
	double left, top, right, bottom;
	Paint paint;

	/**
	 * Create a new KPrinter
	 */
	public KPrinter() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * Must be called before any draw method, because c stays null until then. It also resets
	 * stroke width, alpha and style on every frame.
	 */
	void update(Canvas canvas, double scale, double left, double top,
			double right, double bottom) {
		c = canvas;
		this.scale = scale;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;

		paint.setStrokeWidth(3);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Scale applies to the coordinates only; left and top are added afterwards unscaled. Example:
	 * scale 2, left 10, x 5 draws at 20.
	 */
	void drawRectScaled(double _xa, double _ya, double _xb, double _yb) {
		drawRect(_xa * scale, _ya * scale, _xb * scale, _yb * scale);
	}

	/**
	 * The int casts truncate toward zero.
	 */
	void drawRect(double _xa, double _ya, double _xb, double _yb) {
		c.drawRect((int) (left + _xa), (int) (top + _ya), (int) (left + _xb),
				(int) (top + _yb), paint);
	}

	/**
	 * CornerSelection
	 */
	public class CornerSelection {
		boolean
			top, right, left, bottom,
			topLeft, topRight, bottomLeft, bottomRight;

		public CornerSelection() {
			reset();
		}

		/**
		 * All sides and corners start on, which is what the overloads without a selection draw.
		 */
		public void reset() {
			top = true; right = true; left = true; bottom = true;
			topLeft = true; topRight = true; bottomLeft = true; bottomRight = true;
		}
	}

	/**
	 * This is one shared instance, and getDummyCorner exposes it. Changing its flags changes the
	 * default octagon for every caller.
	 */
	private final CornerSelection dummyCorner = new CornerSelection();

	public CornerSelection getDummyCorner() {
		return dummyCorner;
	}

	/**
	 * Draw an octogonal rectangle with scale
	 *
	 * @param _xa x Start point
	 * @param _ya y Start point
	 * @param _xb x End point
	 * @param _yb y End point
	 * @return size edge
	 */
	double drawOctoScaled(double _xa, double _ya, double _xb, double _yb) {
		// The edge is divided back by scale so it is in the caller's unscaled units.
		return drawOcto(_xa * scale, _ya * scale, _xb * scale, _yb * scale, dummyCorner) / scale;
	}

	/**
	 * Draw an octogonal rectangle with scale
	 *
	 * @param _xa x Start point
	 * @param _ya y Start point
	 * @param _xb x End point
	 * @param _yb y End point
	 * @param _c corner to draw
	 * @return size edge
	 */
	double drawOctoScaled(double _xa, double _ya, double _xb, double _yb, CornerSelection _c) {
		return drawOcto(_xa * scale, _ya * scale, _xb * scale, _yb * scale, _c) / scale;
	}

	/**
	 * Draw an octogonal rectangle
	 *
	 * @param _xa x Start point
	 * @param _ya y Start point
	 * @param _xb x End point
	 * @param _yb y End point
	 * @return size edge
	 */
	double drawOcto(double _xa, double _ya, double _xb, double _yb) {
		return drawOcto(_xa, _ya, _xb, _yb, dummyCorner);
	}

	/**
	 * Draw an octogonal rectangle
	 *
	 * @param _xa x Start point
	 * @param _ya y Start point
	 * @param _xb x End point
	 * @param _yb y End point
	 * @param _c corner selection
	 * @return size edge
	 */
	double drawOcto(double _xa, double _ya, double _xb, double _yb, CornerSelection _c) {
		// With _xa < _xb the first term is negative, so the cut is negative and the corners move
		// inward. Example: x 0..100, y 0..50 gives min(-100, 50) = -100, a cut of -10, and 5 px
		// off each corner.
		double 	minValue = Math.min(_xa - _xb, _yb - _ya),
				valToReduce = minValue / 10;

		// When a corner is on, the side is shortened by half the cut at that end so it meets the
		// diagonal. When the corner is off, the side runs to the box corner.
		if(_c.left) c.drawLine((int) (left + _xa), (int) (top + _ya - (_c.topLeft ? valToReduce / 2 : 0)), (int) (left + _xa), (int) (top + _yb + (_c.bottomLeft ? valToReduce / 2 : 0)), paint);
		if(_c.right) c.drawLine((int) (left + _xb), (int) (top + _ya - (_c.topRight ? valToReduce / 2 : 0)), (int) (left + _xb), (int) (top + _yb + (_c.bottomRight ? valToReduce / 2 : 0)), paint);

		if(_c.top) c.drawLine((int) (left + _xa - (_c.topLeft ? valToReduce / 2 : 0)), (int) (top + _ya), (int) (left + _xb + (_c.topRight ? valToReduce / 2 : 0)), (int) (top + _ya), paint);
		if(_c.bottom) c.drawLine((int) (left + _xa - (_c.bottomLeft ? valToReduce / 2 : 0)), (int) (top + _yb), (int) (left + _xb + (_c.bottomRight ? valToReduce / 2 : 0)), (int) (top + _yb), paint);

		// Each diagonal joins the shortened ends of the two sides that meet at that corner.
		if(_c.topLeft) c.drawLine((int) (left + _xa), (int) (top + _ya - valToReduce / 2), (int) (left + _xa - valToReduce / 2), (int) (top + _ya), paint);
		if(_c.topRight) c.drawLine((int) (left + _xb + valToReduce / 2), (int) (top + _ya), (int) (left + _xb), (int) (top + _ya - valToReduce / 2), paint);

		if(_c.bottomLeft) c.drawLine((int) (left + _xa), (int) (top + _yb + valToReduce / 2), (int) (left + _xa - valToReduce / 2), (int) (top + _yb), paint);
		if(_c.bottomRight) c.drawLine((int) (left + _xb + valToReduce / 2), (int) (top + _yb), (int) (left + _xb), (int) (top + _yb + valToReduce / 2), paint);

		// Returns the signed full cut, not the half used per corner.
		return valToReduce;
	}

	/**
	 * Draw a circle with scale
	 *
	 * @param _originA x center
	 * @param _originB y center
	 * @param _width radius
	 */
	void drawCircleScaled(double _originA, double _originB, double _width) {
		drawCircle(_originA * scale, _originB * scale, _width * scale);
	}

	/**
	 * Draw a circle
	 *
	 * @param _originA x center
	 * @param _originB y center
	 * @param _width radius
	 */
	void drawCircle(double _originA, double _originB, double _width) {
		// The radius is truncated to int and gets no left/top offset.
		c.drawCircle((int) (left + _originA), (int) (top + _originB), (int) _width, paint);
	}

	/**
	 * Draw text at specified position with scale
	 *
	 * @param text message to display
	 * @param _x x position
	 * @param _y y position starting from top
	 */
	void drawTextScaled(String text, double _x, double _y) {
		drawText(text, _x * scale, _y * scale);
	}

	/**
	 * Draw text at specified position
	 *
	 * @param text message to display
	 * @param _x x position
	 * @param _y y position starting from top
	 */
	void drawText(String text, double _x, double _y) {
		c.drawText(text, (int) (left + _x), (int) (top + _y), paint);
	}

	/**
	 * Scales inline rather than going through drawLine, with the same result.
	 */
	void drawLineScaled(double _xa, double _ya, double _xb, double _yb) {
		c.drawLine((int) (left + _xa * scale), (int) (top + _ya * scale),
				(int) (left + _xb * scale), (int) (top + _yb * scale), paint);
	}

	void drawLine(double _xa, double _ya, double _xb, double _yb) {
		c.drawLine((int) (left + _xa), (int) (top + _ya),
				(int) (left + _xb), (int) (top + _yb), paint);
	}


	/**
	 * Scalar channels 0, 1, 2 are taken as red, green, blue and truncated to int. Color.rgb sets
	 * alpha to full.
	 */
	void setColor(Scalar color) {
		paint.setColor(Color.rgb((int)color.val[0], (int)color.val[1], (int)color.val[2]));
	}

}
