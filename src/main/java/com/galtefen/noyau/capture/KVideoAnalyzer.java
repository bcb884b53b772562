package com.galtefen.noyau.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Simulates a camera feed by reading frames from a video at fixed time steps. Times are in
 * microseconds, the unit getFrameAtTime expects. Without loop the cursor stays on stopPosition, so
 * each later capture returns the last frame until reset() is called.
 */
@Deprecated
/**
 * Un outil de simulation pour parcourir une video comme un flux d'images.
 * L'arret sera sur la derniere image et il faut un reset pour repartir l'analyse
 */
public class KVideoAnalyzer {
	
	/* Context */
	private final Context context;
	private final Uri path;
	
	/* Controler time */
	private final long startPosition;
	private final long stopPosition;
	private final long increment;
	private final boolean loop;
	
	/* Analyze control */
	private MediaMetadataRetriever retriever;
	private long currentPosition;
	private Bitmap cachedBitmap;
	private Mat bufferedMat;
	
	
	/**
	 * A new KVideoAnalyzer
	 * @param context the Android context
	 * @param path the video source Uri
	 * @param startPosition must be < stopPosition
	 * @param stopPosition must be > startPosition
	 * @param increment time separation between frames
	 * @param loop restart from startPosition once stopPosition is passed
	 */
	public KVideoAnalyzer(final Context context, final Uri path, final long startPosition, final long stopPosition, final long increment, final boolean loop){
		
		this.context = context;
		this.path = path;
		
		// Start must be strictly before stop, so an empty range is rejected.
		if(startPosition >= stopPosition) throw new IllegalArgumentException("'startPosition' ne peut etre inferieur ou egale a 'stopPosition'.");
		
		// An increment of 0 is accepted; the cursor then never moves and every capture returns the
		// same frame.
		if(startPosition < 0 || stopPosition < 0 || increment < 0) throw new IllegalArgumentException("Les args de temps ne doivent pas etre < a 0.");
		
		this.startPosition = startPosition;
		this.stopPosition = stopPosition;
		this.increment = increment;
		this.loop = loop;
		
		// Puts the cursor on startPosition; no retriever is opened until the first capture.
		reset();
	}
	
	/**
	 * Replace le curseur au debut et libere les objets d'analyse.
	 */
	public void reset(){
		
		currentPosition = startPosition;
		release();
	}
	
	/**
	 * Lance les objet de support a l'analyze.
	 */
	public void init(){
		
		// le parseur video
		if(retriever == null){
		
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(context, path);
		}
	}
	
	/**
	 * La fameuse methode pour lancer une analyze.
	 * @return l'image extraite a la position courante et sa Mat.
	 */
	public CaptureResult capture(){

		// A fresh retriever is opened for every capture and released below, so nothing stays open
		// between calls.
		init();
		
		// extraction du prochain plan
		cachedBitmap = retriever.getFrameAtTime(currentPosition, MediaMetadataRetriever.OPTION_CLOSEST);
		
		bufferedMat = new Mat(cachedBitmap.getWidth(), cachedBitmap.getHeight(), CvType.CV_8UC4);
		Utils.bitmapToMat(cachedBitmap, bufferedMat);
        
		// terminer
		if(retriever != null){
    	
			try { retriever.release(); } catch (java.io.IOException exc) { /* declared by newer APIs; the retriever is dropped anyway */ }
			retriever = null;
		}

        
        // increment du temps
        currentPosition += increment;
        // Example: start 0, stop 1000000, increment 400000 gives captures at 0, 400000 and 800000;
        // 1200000 then passes stop and becomes 1000000, or 0 with loop.
        if(currentPosition > stopPosition) currentPosition = loop? startPosition : stopPosition;
        
        CaptureResult result = new CaptureResult();
        result.cachedBitmap = cachedBitmap;
        result.bufferedMat = bufferedMat;
        return result;		
	}
	
	
	@Deprecated
	public class CaptureResult {
		
		private Bitmap cachedBitmap;
		private Mat bufferedMat;
		
		public Bitmap getCachedBitmap(){ return cachedBitmap; }
		public Mat getBufferedMat(){ return bufferedMat; }
	}
	
	/**
	 * Appeller cette methode en fin de vie par precaution pour liberer la memoire
	 */
	public void release(){
		
		if(retriever != null){
			
			try { retriever.release(); } catch (java.io.IOException exc) { /* declared by newer APIs; the retriever is dropped anyway */ }
			retriever = null;
		}
		
		cachedBitmap = null;
		bufferedMat = null;
	}
	
	/**
	 * le curseur courant dans la video a une marge de l'increment.
	 * @return le temps en microseconde
	 */
	public long getCurrentPosition(){
		
		return currentPosition;
	}
	
	/**
	 * A l'etat d'avoir une capture une fois sa stopPosition atteinte, le flux ne continue.
	 * C'est une preparation pour coupe le flux.
	 * @return true si la position curseur est sur la stopPosition. false dans le cas contraire.
	 */
	public boolean isLastFrame(){
		
		// True only when the cursor sits exactly on stopPosition, either after clamping or when
		// the steps land on it. Example: start 0, stop 1000, increment 500 reaches 1000 after two
		// captures.
		if(currentPosition == stopPosition) return true;
		else return false;
	}
}
