/*
 * Renders a KFace onto an Android Canvas as overlays: an octagonal face outline, eye boxes with
 * pupils and a joining line, an id tag, a glass box with its vote, a male/female vote bar and one
 * bar per detected emotion. The single RECTANGLE constant runs the sequence, and all helpers share
 * one KPrinter plus scratch fields on the enum instance, so draw holds the printer's lock for the
 * whole pass. Face coordinates are in frame units multiplied by scale, and tempCorner, set by the
 * outline call, insets the gender and emotion bars from the octagon corners.
 */
package com.galtefen.whatsthatface.wrapper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.Pair;

import org.opencv.core.Point;

@Deprecated
public enum KFaceDrawMode {

	
	RECTANGLE{
		@Override
		public void draw(Canvas canvas, double scale, double left, double top, double right, double bottom, KFace face) {
			// The printer and the _a, _b, line and temp fields are shared by every call on this
			// constant, so concurrent draws would overwrite each other without this lock.
			synchronized(printer){
				// Refreshed first so the outline and the bars use the current gender votes.
				face.updateGenderColor();
				printer.update(canvas, scale,left,top,right,bottom);
				printer.setColor(face.isVisible() ? face.getColor() : KFace.DEFAULT_COLOR_RED);
				
				// The bottom flag is set only when there are no emotion entries, since drawEmotion
				// then attaches a panel below with its top flags cleared; reset restores the flags
				// after the outline.
				printer.getDummyCorner().bottom = face.getEmotions().size()==0;
				// drawGender and drawEmotion read tempCorner, so this call must come before them.
				tempCorner = Math.abs(printer.drawOctoScaled(face.getRectangleA().x, face.getRectangleA().y, face.getRectangleB().x, face.getRectangleB().y));
				printer.getDummyCorner().reset();
				
				drawInfos(canvas, scale, left, top, right, bottom, face);
				drawGlass(canvas, scale, left, top, right, bottom, face);
				drawGender(canvas, scale, left, top, right, bottom, face);
				drawEmotion(canvas, scale, left, top, right, bottom, face);
			}

		}

		
	},
	
	;
	
	/**
	 * Pixel sizes added after scaling, so they do not grow with scale; BAR_INCR is the bar height
	 * 8 plus an 8-pixel gap.
	 */
	private static final int BAR_PADDING = 10;
	private static final int BAR_HEIGHT	= 8;
	private static final int BAR_INCR	= BAR_HEIGHT+8;
	private static final int BAR_MARGIN	= 40;
	
	/**
	 * Holds the stroke width so each temporary change can be undone.
	 */
	float tempStroke;
	double tempCorner;
	
	final Point _a = new Point();
	final Point _b = new Point();
	@SuppressWarnings("unused")
	final Point _c = new Point();

	/**
	 * Canvas positions of the two pupils, zeroed at the start of each drawInfos call.
	 */
	final Pair <Point, Point> line = new Pair <Point, Point> (new Point(), new Point());

	final KPrinter printer = new KPrinter();
	abstract public void draw(Canvas canvas, double scale, double left, double top, double right, double bottom, KFace face);
	
	void drawInfos(Canvas canvas, double scale, double left, double top, double right, double bottom, KFace face){
		
		line.first.x = 0;line.first.y = 0;
		line.second.x = 0;line.second.y = 0;

		// A pupil at (0,0) means no eye data, so the eye is skipped.
		if(face.getLeftEye().getPupil().x >0 || face.getLeftEye().getPupil().y >0){
			tempStroke = printer.paint.getStrokeWidth();
			printer.paint.setStrokeWidth(1f);
			printer.drawOctoScaled(face.getLeftEye().getPointA().x, face.getLeftEye().getPointA().y, face.getLeftEye().getPointB().x, face.getLeftEye().getPointB().y);
			printer.paint.setStrokeWidth(2f);
			printer.drawCircleScaled(face.getLeftEye().getPupil().x, face.getLeftEye().getPupil().y, Math.round(KFace.DEFAULT_RADIUS_EYES * face.getScaleEyes()));
			// Computed here with the left and top offsets and scale so the line can be drawn
			// straight on the canvas.
			line.first.x = left + face.getLeftEye().getPupil().x * scale; line.first.y = top + face.getLeftEye().getPupil().y * scale;
			printer.paint.setStrokeWidth(tempStroke);
		}
		if(face.getRightEye().getPupil().x >0 || face.getRightEye().getPupil().y >0){
			tempStroke = printer.paint.getStrokeWidth();
			printer.paint.setStrokeWidth(1f);
			printer.drawOctoScaled(face.getRightEye().getPointA().x, face.getRightEye().getPointA().y, face.getRightEye().getPointB().x, face.getRightEye().getPointB().y);
			printer.paint.setStrokeWidth(2f);
			printer.drawCircleScaled(face.getRightEye().getPupil().x, face.getRightEye().getPupil().y, Math.round(KFace.DEFAULT_RADIUS_EYES * face.getScaleEyes()));			
			line.second.x = left + face.getRightEye().getPupil().x * scale; line.second.y = top + face.getRightEye().getPupil().y * scale;
			printer.paint.setStrokeWidth(tempStroke);
		}
		// The line is drawn only when both pupils produced positive canvas points.
		if(line.first.x >0 && line.first.y >0 && line.second.x >0 && line.second.y >0){
			tempStroke = printer.paint.getStrokeWidth();
			printer.paint.setStrokeWidth(1.5f);
			canvas.drawLine((float)line.first.x, (float)line.first.y, (float)line.second.x, (float)line.second.y, printer.paint);
			printer.paint.setStrokeWidth(tempStroke);
		}
		
		// A negative id, as left by reset, draws no tag.
		if(face.getId()>=0){

			// Top centre of the face box in scaled coordinates, used as the tag's bottom centre.
			_a.x = scale *  (face.getRectangleA().x + (face.getRectangleB().x - face.getRectangleA().x)/2.0);
			_a.y = scale *  (face.getRectangleA().y);
			
			printer.paint.setColor(Color.WHITE);
			// Text shrinks as scale grows: scale 2 gives 30-8=22.
			printer.paint.setTextSize(30 - (int)(4.0 * scale));
			printer.paint.setTextAlign(Align.CENTER);
			printer.paint.setStyle(Paint.Style.FILL);
			printer.paint.setStrokeWidth(2f);

			printer.setColor(KFace.DEFAULT_COLOR_YELLOW);
			printer.drawText(""+face.getId(), _a.x, _a.y-5);

			printer.getDummyCorner().bottom = false;
			printer.getDummyCorner().bottomLeft = false;
			printer.getDummyCorner().bottomRight = false;
			printer.setColor(face.isVisible() ? face.getColor() : KFace.DEFAULT_COLOR_RED);
			printer.paint.setStrokeWidth(3f);
			// The tag is 30 pixels tall and widens for ids above 9: id 7 spans 20 each side, id 12
			// spans 30.
			printer.drawOcto(_a.x-(20+(face.getId()>9?10:0)), _a.y-30, _a.x + (20 + (face.getId()>9?10:0)), _a.y);
			printer.getDummyCorner().reset();
			
		}
		
	}
	
	void drawGlass(Canvas canvas, double scale, double left, double top, double right, double bottom, KFace face){
		// The box is drawn only when both offsets are positive; they are relative to the face's
		// top-left corner.
		if(face.getTopNoze().x > 0 && face.getTopNoze().y >0){
			_a.x = face.getRectangleA().x + face.getTopNoze().x;
			_a.y = face.getRectangleA().y + face.getTopNoze().y;
			_b.x = _a.x + face.getTopNoze().width;
			_b.y = _a.y + face.getTopNoze().height;
			
			tempStroke = printer.paint.getStrokeWidth();
			printer.paint.setStrokeWidth(1f);
			printer.paint.setTextSize(25 - (int)(4.0 * scale));
			if(face.getGlassVote()>=face.getGlassMinVote()){
				printer.paint.setColor(Color.GREEN);
			}else {
				printer.paint.setColor(Color.GRAY);
			}
			printer.drawOctoScaled(_a.x, _a.y, _b.x, _b.y);
			
			// _a is moved to the box centre to place the vote text.
			_a.x = _a.x + (_b.x - _a.x)/2.0;
			_a.y = _a.y + (_b.y - _a.y)/2.0;
			printer.paint.setStrokeWidth(3f);
			
			printer.paint.setTextAlign(Align.CENTER);
			printer.paint.setStyle(Paint.Style.FILL);

			printer.drawTextScaled(""+face.getGlassVote(), _a.x, _a.y);
			printer.paint.setStrokeWidth(tempStroke);
		}
		
	}
	
	void drawGender(Canvas canvas, double scale, double left, double top, double right, double bottom, KFace face){
		// A positive total also keeps the male ratio below from dividing by zero.
		if(face.getGenderVoteTotal()>0){
			
			// The bar spans the face width, inset by tempCorner and 20 pixels on each side, and
			// ends 10 pixels above the scaled bottom edge.
			_a.x = scale * ( face.getRectangleA().x + tempCorner ) + BAR_PADDING*2;
			_a.y = scale * (face.getRectangleB().y) - BAR_HEIGHT - BAR_PADDING;
			_b.x = scale * ( face.getRectangleB().x - tempCorner ) - BAR_PADDING*2;
			_b.y = scale *(face.getRectangleB().y)-BAR_PADDING;
			
			printer.setColor(face.isVisible() ? face.getColor() : KFace.DEFAULT_COLOR_RED);
			printer.paint.setAlpha(100);
			printer.paint.setStrokeWidth(3f);
			printer.paint.setStyle(Paint.Style.STROKE);
			printer.drawRect( _a.x, _a.y,  _b.x, _b.y);
			
			printer.paint.setStyle(Paint.Style.FILL);
			double m = face.getGenderVoteMale();
			double t = face.getGenderVoteTotal();
			// Example: _a.x=100, _b.x=300, 3 male of 4 total gives x=250; the male part fills left
			// of x and the female part right of it.
			double x = _a.x +  (_b.x - _a.x ) * ( m / t );
			
			printer.setColor(KFace.DEFAULT_COLOR_MALE);
			printer.drawRect( _a.x, _a.y,  x, _b.y);
			
			printer.paint.setTextAlign(Align.LEFT);
			printer.paint.setTextSize(25 - (int)(4.0 * scale));
			printer.drawText("" + face.getGenderVoteMale(),_a.x+5,_a.y-5);
			
			printer.setColor(KFace.DEFAULT_COLOR_FEMALE);
			printer.drawRect( x, _a.y,  _b.x, _b.y);
			
			printer.paint.setTextAlign(Align.RIGHT);
			printer.drawText("" + face.getGenderVoteFemale(),_b.x-5,_a.y-5);

			printer.paint.setAlpha(255);
			
			printer.setColor(KFace.DEFAULT_COLOR_YELLOW);
			printer.drawLine(x, _a.y, x, _b.y);
			
		}
		
	}
	
	void drawEmotion(Canvas canvas, double scale, double left, double top, double right, double bottom, KFace face){
		
		// i counts only drawn rows, so missing emotions leave no gaps and rows follow the enum's
		// declaration order.
		int i=0;
		for(KEmotion e : KEmotion.values()){
			Pair <Integer,Integer> res = face.getEmotions().get(e);
			
			
			if(res!=null){
				// The 80-pixel left inset leaves room for the right-aligned label drawn at _a.x-2.
				_a.x = scale * ( face.getRectangleA().x + tempCorner ) + BAR_PADDING*8;
				// Row i starts 10+16*i pixels below the scaled face bottom and is 8 pixels tall.
				_a.y = scale * (face.getRectangleB().y) + BAR_PADDING + ( BAR_INCR * i );
				_b.x = scale * ( face.getRectangleB().x - tempCorner ) - BAR_PADDING*2;
				_b.y = scale * (face.getRectangleB().y) + BAR_PADDING + BAR_HEIGHT + ( BAR_INCR * i );

				printer.setColor(KFace.DEFAULT_COLOR);

				printer.paint.setStyle(Paint.Style.FILL);
				printer.paint.setAlpha(100);
				printer.paint.setStrokeWidth(2f);
				printer.drawRect( _a.x, _a.y,  _b.x, _b.y);
				
				printer.setColor(face.isVisible() ? face.getColor() : KFace.DEFAULT_COLOR_RED);
				printer.paint.setAlpha(255);
				printer.paint.setTextSize(25 - (int)(4.0 * scale));
				printer.paint.setTextAlign(Align.RIGHT);

				printer.drawText(e.getShortName(), _a.x-2, _b.y );

				if(e == face.getEmotionBestMatch()){
					printer.paint.setStyle(Paint.Style.STROKE);					
					printer.drawRect( _a.x, _a.y,  _b.x, _b.y);
				}
				
				// The score is read as out of 100 and capped at 1; example 70 fills 0.7 of the row
				// width.
				float ratio = ((float)res.first)/(float)100;
				if(ratio>1) ratio=1;
				float val = (float) (_b.x - _a.x) * ratio;
				
				// _b.x is reused for the bar end and the yellow marker; each row recomputes it.
				_b.x = _a.x +  val;
				
				printer.paint.setStyle(Paint.Style.FILL);

				printer.drawRect( _a.x, _a.y,  _b.x, _b.y);
				
				printer.setColor(KFace.DEFAULT_COLOR_YELLOW);
				printer.paint.setStrokeWidth(3f);
				printer.paint.setStyle(Paint.Style.STROKE);
				printer.drawLine(_b.x, _a.y, _b.x, _b.y);

				i++;
			}
		}

		// The enclosing panel reaches 8+16*i+20 pixels below the face bottom, so two rows give 60,
		// and it is inset by half of tempCorner on each side.
		if(i>0){

			printer.setColor(face.isVisible() ? face.getColor() : KFace.DEFAULT_COLOR_RED);
			printer.paint.setStrokeWidth(3f);
			printer.paint.setAlpha(255);
			printer.paint.setStyle(Paint.Style.STROKE);
			printer.getDummyCorner().top = false;
			printer.getDummyCorner().topLeft = false;
			printer.getDummyCorner().topRight = false;
			printer.drawOcto(scale * ( face.getRectangleA().x + (tempCorner/2) ), scale * (face.getRectangleB().y), scale * ( face.getRectangleB().x - (tempCorner/2) ), scale *(face.getRectangleB().y)+ BAR_HEIGHT + (BAR_INCR*i) + BAR_PADDING*2);
			printer.getDummyCorner().reset();
			
		}
		
	}
	
	
	

}
