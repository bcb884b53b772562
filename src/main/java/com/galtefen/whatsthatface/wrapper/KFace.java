/*
 * Holds the latest detection result for one tracked face, filled by setValue from flat arguments
 * and packed int arrays and cleared by reset so the same object can be reused. setValue turns the
 * face box into an ellipse centre, axes and bounding corners, and offsets eye and pupil
 * coordinates by the top-left corner, while the top-nose rectangle is stored as given and offset
 * only at draw time. Gender, emotion and motion arrays are decoded from header-led layouts into
 * votes, maps and a scenario list. Getters hand out the live mutable objects that the drawing code
 * reads; updateGenderColor picks the outline color from the votes, and isOutdated lets drawing
 * skip faces not refreshed within one second.
 */
package com.galtefen.whatsthatface.wrapper;

import android.graphics.Canvas;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class KFace {

	
	// Colors
	
	public static final Scalar	DEFAULT_COLOR				= new Scalar( 0	, 0	, 0		);
	public static final Scalar	DEFAULT_COLOR_RED			= new Scalar( 250	, 0	, 0		);
	public static final Scalar	DEFAULT_COLOR_WHITE			= new Scalar( 250	, 250	, 250	);
	public static final Scalar	DEFAULT_COLOR_YELLOW		= new Scalar( 250	, 250	, 0		);
	
	public static final Scalar	DEFAULT_COLOR_MALE			= new Scalar( 130	, 130	, 250	);
	public static final Scalar	DEFAULT_COLOR_FEMALE		= new Scalar( 250	, 130	, 250 	);
	
	// default display params
	
	public static final int		DEFAULT_RADIUS_EYES			= 16;
	

	
	/**
	 * Points are mutated in place rather than replaced, so references taken from the getters
	 * follow every update.
	 */
	public class Eye{

		private Pair <Point, Point> rectangle = new Pair <Point, Point> (new Point(),new Point());
		public Point getPointA() {
			return rectangle.first;
		}
		public Point getPointB() {
			return rectangle.second;
		}
		
		private Point pupil = new Point();
		public Point getPupil(){
			return pupil;
		}
		
		/**
		 * A pupil left at (0,0) is treated by drawInfos as no eye and is not drawn.
		 */
		public void reset(){
			getPointA().x = 0;			getPointA().y = 0;
			getPointB().x = 0;			getPointB().y = 0;
			getPupil().x = 0;			getPupil().y = 0;
		}
	}
	/**
	 * First is the left eye, second the right eye.
	 */
	private Pair <Eye,Eye> eyes = new Pair <Eye,Eye> (new Eye(),new Eye());

	private Rect position = new Rect();

	private float scaleEyes = 0;
	private float rotationAngle;
	
	private KGender gender = KGender.UNDETERMINED;
	
	private Rect topNoze = new Rect();
	
	private long id;
	
	
	/**
	 * hasGlass and drawGlass compare glassVote against glassMinVote with >=, so equal values count
	 * as glasses.
	 */
	private int glassVote;
	private int glassMinVote;
	
	private int genderVoteMale;
	private int genderVoteFemale;
	
	/**
	 * Divisor in drawGender, which draws only when it is above zero.
	 */
	private int genderVoteTotal;	
	private int genderMaxVoteDecision;
	
	private KEmotion emotionBestMatch;
	
	/**
	 * Per emotion, first is the score compared to choose the best match and drawn as a bar out of
	 * 100; second is stored as given.
	 */
	private Map <KEmotion, Pair <Integer,Integer>> emotions = new HashMap <KEmotion, Pair <Integer,Integer>>();
	private Map <KEmotion, Pair <Integer,Integer>> emotionsAverage = new HashMap <KEmotion, Pair <Integer,Integer>>();
	
	private KMotionEvent currentMotionEvent;
	private KMotionState currentMotionState;
	
	private List <Pair <KMotionEvent, Boolean>> scenarios = new ArrayList<Pair <KMotionEvent, Boolean>> ();
	
	
	private long timeStamp;
	
	private boolean visible;
	
	//subframe
	private Point ellipseCenter = new Point();
	private Size ellipseAxes = new Size();
	
	private Point rectangleA = new Point();
	private Point rectangleB = new Point();

	/**
	 * Starts as a copy, but updateGenderColor later assigns the shared constants themselves, so
	 * changing this Scalar in place would change those constants.
	 */
	private Scalar color = DEFAULT_COLOR.clone();

	
	/**
	 * Non-empty gender arrays need at least five entries and emotion arrays need whole strides of
	 * at least three values after the two header entries.
	 */
	protected void setValue(
			long _id,
			int _faceX,
			int _faceY,
			int _faceWidth,
			int _faceHeight,
			int _leftEyeX,
			int _leftEyeY,
			int _leftEyeWidth,
			int _leftEyeHeight,
			int _leftPupilX,
			int _leftPupilY,
			int _rightEyeX,
			int _rightEyeY,
			int _rightEyeWidth,
			int _rightEyeHeight,
			int _rightPupilX,
			int _rightPupilY,
			float _rotationAngle,
			int _topNozeX,
			int _topNozeY,
			int _topNozeWidth,
			int _topNozeHeight,
			int _glassVote,
			int _glassMinVote,
			int _gender[],
			int _emotions[],
			int _emotionsAverage[],
			int _motions[],
			long _timeStamp,
			boolean _visible) {
		
		this.id = _id;

		// face position
		this.position.x = _faceX;
		this.position.y = _faceY;
		this.position.width = _faceWidth;
		this.position.height = _faceHeight;
		
		// ellipse and bounding rectangle of the face
		this.ellipseCenter.x = _faceX + _faceWidth * 0.5;
		this.ellipseCenter.y = _faceY + _faceHeight * 0.5;
		this.ellipseAxes.width = _faceWidth * 0.5;
		this.ellipseAxes.height = _faceHeight * 0.5;
		
		this.rectangleA.x = ellipseCenter.x - ellipseAxes.width;
		this.rectangleA.y = ellipseCenter.y - ellipseAxes.height;
		this.rectangleB.x = ellipseCenter.x + ellipseAxes.width;
		this.rectangleB.y = ellipseCenter.y + ellipseAxes.height;
		
		// Example: face height 128 gives half-height 64 and scale 0.25, so drawInfos draws pupils
		// with radius round(16*0.25)=4.
		this.scaleEyes = (float) (ellipseAxes.height / 256.);
		
		// angle of rotation
		this.rotationAngle = _rotationAngle;
		
		// eyes position
		this.getLeftEye().getPointA().x = rectangleA.x + _leftEyeX;
		this.getLeftEye().getPointA().y = rectangleA.y + _leftEyeY;
		this.getLeftEye().getPointB().x = rectangleA.x + _leftEyeX + _leftEyeWidth;
		this.getLeftEye().getPointB().y = rectangleA.y + _leftEyeY + _leftEyeHeight;
		this.getLeftEye().getPupil().x = rectangleA.x + _leftPupilX;
		this.getLeftEye().getPupil().y = rectangleA.y + _leftPupilY;
		this.getRightEye().getPointA().x = rectangleA.x + _rightEyeX;
		this.getRightEye().getPointA().y = rectangleA.y + _rightEyeY;
		this.getRightEye().getPointB().x = rectangleA.x + _rightEyeX + _rightEyeWidth;
		this.getRightEye().getPointB().y = rectangleA.y + _rightEyeY + _rightEyeHeight;
		this.getRightEye().getPupil().x = rectangleA.x + _rightPupilX;
		this.getRightEye().getPupil().y = rectangleA.y + _rightPupilY;
		
		// top noze glass rect
		this.topNoze.x = _topNozeX;
		this.topNoze.y = _topNozeY;
		this.topNoze.width = _topNozeWidth;
		this.topNoze.height = _topNozeHeight;
		
		// glass
		this.glassVote = _glassVote;
		this.glassMinVote = _glassMinVote;
		
		// gender
		if(_gender!=null && _gender.length>0){
			this.gender = KGender.parseGender(_gender[0]);
			this.genderVoteMale = _gender[1];
			this.genderVoteFemale = _gender[2];
			this.genderVoteTotal = _gender[3];
			this.genderMaxVoteDecision = _gender[4];
		}
		
		
		// emotion 
		this.emotionBestMatch = KEmotion.NEUTRAL;
		
		// Index 1 holds the stride and entries start at index 2 as [emotion code, score, second
		// value]; index 0 is not read. Example [x,3,1,70,5,0,20,2]: Happy scores 70 and becomes
		// best, Neutral's 20 is not higher. Ties keep the earlier entry, and the map is not
		// cleared here, so emotions absent from this call keep older values until reset.
		if(_emotions!=null && _emotions.length>0){

			int lastProb = 0;
			int incr = _emotions[1];
			KEmotion eSelect;
			for(int i=2;i<_emotions.length;i+=incr){
				eSelect = KEmotion.parseEmotion(_emotions[i+0]);
				if(eSelect !=null){
					Pair <Integer, Integer> p = new Pair <Integer, Integer> (_emotions[i+1], _emotions[i+2]);
					if(p.first > lastProb){
						lastProb = p.first;
						this.emotionBestMatch = eSelect;
					}
					
					emotions.put(eSelect, p);
				}
				
			}
		}
		// Same layout as the emotion array, but only the map is filled and no best match is
		// chosen.
		if(_emotionsAverage!=null && _emotionsAverage.length>0){

			int incr = _emotionsAverage[1];
			KEmotion eSelect;
			for(int i=2;i<_emotionsAverage.length;i+=incr){
				eSelect = KEmotion.parseEmotion(_emotionsAverage[i+0]);
				if(eSelect !=null){
					Pair <Integer, Integer> p = new Pair <Integer, Integer> (_emotionsAverage[i+1], _emotionsAverage[i+2]);
					emotionsAverage.put(eSelect, p);
				}
				
			}
		}
		
		// motion
		if(_motions!=null && _motions.length>0){
			
			// Index 1 is the motion state and index 2 the current event; index 0 is not read.
			this.currentMotionState = KMotionState.parse(_motions[1]);
			this.currentMotionEvent = KMotionEvent.parse(_motions[2]);

			// Each pair is [motion event code, 1 when done], after the three header entries. The
			// list is refilled, not appended to, on each collect.
			scenarios.clear();
			// Example: length 8 gives (8-3)/2=2 pairs at indexes 3-4 and 5-6, and the odd trailing
			// entry at 7 is ignored.
			int size = (_motions.length-3)/2;
			KMotionEvent eSelect;
			if(size>0){
				for(int i=0;i<size;i++){
					eSelect = KMotionEvent.parse(_motions[3+i*2]);

					Pair <KMotionEvent, Boolean> p = new Pair <KMotionEvent, Boolean> (eSelect, _motions[3+i*2+1]==1);
					scenarios.add(p);
				}
			}
			
			
		}
		
		
		// time stamp
		this.timeStamp = _timeStamp;
		
		// visible
		this.visible = _visible;
		
		
	}
	
	/**
	 * Leaves the ellipse, corner points, top-nose rectangle, visibility and color unchanged; id -1
	 * makes drawInfos skip the id tag.
	 */
	protected void reset() {
		
		this.id = -1;
		
		this.position.x = 0;
		this.position.y = 0;
		this.position.width = 0;
		this.position.height = 0;
		
		this.scaleEyes = 0;
		this.rotationAngle = 0;
		
		this.getLeftEye().reset();
		this.getRightEye().reset();
		
		this.glassVote = 0;
		this.glassMinVote = 0;
		
		this.gender = KGender.UNDETERMINED;
		this.genderVoteMale = 0;
		this.genderVoteFemale = 0;
		
		this.genderVoteTotal = 0;	
		this.genderMaxVoteDecision = 0;
		
		emotionBestMatch = KEmotion.NEUTRAL;
		emotions.clear();
		emotionsAverage.clear();
		
		currentMotionEvent = null;
		currentMotionState = KMotionState.UNKNOWN_STATE;
		
		scenarios.clear();
		timeStamp = 0;
	}
	
	
	
	

	public long getId(){
		return id;
	}

	public Rect getPosition() {
		return position;
	}

	public Point getRectangleA() {
		return rectangleA;
	}

	public Point getRectangleB() {
		return rectangleB;
	}

	public Point getEllipseCenter() {
		return ellipseCenter;
	}

	public Size getEllipseAxes() {
		return ellipseAxes;
	}

	public Scalar getColor() {
		return color;
	}
	
	public Eye getLeftEye(){
		return eyes.first;
	}
	
	public Eye getRightEye(){
		return eyes.second;
	}
	
	public float getScaleEyes(){
		return scaleEyes;
	}
	
	public Rect getTopNoze(){
		return topNoze;
	}
	
	public int getGlassVote(){
		return glassVote;
	}
	
	/**
	 * After reset both values are zero, so this returns true.
	 */
	public boolean hasGlass(){
		if(glassVote >= glassMinVote){
			return(true);
		}
		return false;
	}
	
	public int getGlassMinVote(){
		return glassMinVote;
	}
	
	public KGender getGender() {
		return gender;
	}
	
	public int getGenderVoteMale() {
		return genderVoteMale;
	}

	public int getGenderVoteFemale() {
		return genderVoteFemale;
	}
	
	public int getGenderVoteTotal() {
		return genderVoteTotal;
	}
	
	public int getGenderMaxVoteDecision() {
		return genderMaxVoteDecision;
	}
	
	public KEmotion getEmotionBestMatch(){
		return emotionBestMatch;
	}
	
	public Map <KEmotion, Pair <Integer,Integer>> getEmotions(){
		return emotions;
	}

	public Map <KEmotion, Pair <Integer,Integer>> getEmotionsAverage(){
		return emotionsAverage;
	}
	
	public KMotionEvent getCurrentMotionEvent(){
		return currentMotionEvent;
	}
	
	public KMotionState getCurrentMotionState(){
		return currentMotionState;
	}
	
	public List <Pair <KMotionEvent, Boolean>> getScenarios(){
		return scenarios;
	}
	
	public float getRotationAngle() {
		return rotationAngle;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * timeStamp is compared with System.currentTimeMillis, so it must be in milliseconds on that
	 * clock; after reset it is 0 and the face always counts as outdated.
	 */
	protected boolean isOutdated(){
		if(System.currentTimeMillis()-timeStamp>1000){
			return(true);
		}
		return(false);
	}
	
	/**
	 * Example: 3 male and 5 female votes pick the female color, a tie picks DEFAULT_COLOR, and a
	 * zero total leaves the color as it was.
	 */
	protected void updateGenderColor() {
		if(getGenderVoteTotal()>0){
		
			if(getGenderVoteFemale()>getGenderVoteMale()){
				color = DEFAULT_COLOR_FEMALE;
			}else if(getGenderVoteFemale()<getGenderVoteMale()){
				color = DEFAULT_COLOR_MALE;
			}else{
				color = DEFAULT_COLOR;
			}
		}
	}
	/**
	 * Outdated faces are skipped; mode and every array element must be non-null.
	 */
	@Deprecated
	public static void draw(KFaceDrawMode mode, Canvas canvas, double scale, double left, double top, double right, double bottom, KFace... faces){

		if(!(faces==null) && faces.length>0){
			for(int i=0;i<faces.length;i++){
				if(!faces[i].isOutdated()){
					mode.draw(canvas, scale, left, top, right, bottom, faces[i]);
				}
		
			}
		}
	
		
	}
	
	
}
