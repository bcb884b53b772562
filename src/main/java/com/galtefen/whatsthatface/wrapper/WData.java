/*
 * Wraps one native face analysis instance and copies its results into a shared KFacesData.
 * impliciteNativeInstance builds the instance from WDataConfig values and asset file paths and
 * stores its handle under KEY_DATA. Every other native call receives that handle through
 * getMainNativePointer. collectData reads faces and process statistics under the native lock into
 * a temporary buffer, unlocks, then writes the buffer into KFacesData; synchronizedVoid runs
 * caller code under that same lock.
 */
package com.galtefen.whatsthatface.wrapper;

import android.util.Log;
import android.util.SparseArray;

import com.galtefen.noyau.debug.KLog;
import com.galtefen.noyau.wrapper.KWrapper;

import org.opencv.core.Mat;

public class WData extends KWrapper<WDataConfig> {
	/**
	 * Keys into the native pointer table (KEY_DATA) and into the config's asset files, which are
	 * looked up with getConfig().getAssets().getFile(key) when the native instance is built.
	 */
	protected static final int
			KEY_DATA					= 0,
			KEY_FACE_DETECTION			= 1,
			KEY_EYES_DETECTION			= 2,
			KEY_GENDER_DETECTION		= 3,
			KEY_GLASS_DETECTION			= 4,
			KEY_EMOTION_DETECTION		= 10,
			KEY_EMOTION_DETECTION_NEUTRAL	= 11,
			KEY_EMOTION_DETECTION_HAPPY	= 12,
			KEY_EMOTION_DETECTION_SURPRISE	= 13,
			KEY_EMOTION_DETECTION_SAD		= 14,
			KEY_EMOTION_VARIABLE_IMPORTANCE	= 15,
			KEY_SERVICE_NATIF				= 20,
			KEY_LICENCE_NATIF				= 25,

			KEY_DRAWING_ASSET			= 30
			;


	protected static final String
			FILE_FACE_DETECTION			= "facedetection.xml",
			FILE_GENDER_DETECTION		= "genderdetection.xml",
			FILE_EMOTION_DETECTION_NEUTRAL	= "emotiondetection_neutral.yml",
			FILE_EMOTION_DETECTION_HAPPY	= "emotiondetection_happy.yml",
			FILE_EMOTION_DETECTION_SAD		= "emotiondetection_sad.yml",
			FILE_EMOTION_DETECTION_SURPRISE	= "emotiondetection_surprise.yml",
			FILE_EMOTION_VARIABLE_IMPORTANCE	= "var_imp_mask.yml"
	;
	/**
	 * Builds the native instance and returns its handle as a long; JNI matches arguments by
	 * position, so the call in impliciteNativeInstance must follow this parameter order exactly.
	 */
	private native long createData(
			boolean _logOn,
			String _drawingAssetFile,
			boolean _drawingNatifShowGhost,
			boolean _drawingNatifLogSyst,
			boolean _drawingNatifLogMotion,
			boolean _drawingNatifLogDatabase,
			boolean _drawingNatifDepthFactor,
			boolean _drawingNatifMotionVector,
			boolean _drawingNatifEmotionLabel,
			boolean _drawingNatifEmotionGfx,
			boolean _drawingNatifFace,
			boolean _drawingNatifFaceTopNoze,
			boolean _serviceNatifOn,
			int _faceMaxThread,
			String _faceCascade,
			int _faceMinNeighbors,
			double _faceScaleFactor,
			boolean _faceAutoSize,
			int _faceMinSizeX,
			int _faceMinSizeY,
			int _faceMaxSizeX,
			int _faceMaxSizeY,
			boolean _trackerFaceIdentification,
			double _trackerFaceSimilarity,
			float _trackerDistanceThreshold,
			float _trackerDropTime,
			int _trackerMaxDetect,
			long _trackerTimeout,
			boolean _eyesOn,
			int _eyesMaxThread,
			boolean _eyesAutoAlign,
			boolean _genderOn,
			int _genderMaxThread,
			String _genderCascade,
			int _genderMinDetect,
			boolean _glassOn,
			int _glassMaxThread,
			int _glassCannyLowThreshold,
			int _glassCannyRatio,
			int _glassCannyKernelSize,
			int _glassHoughLinesLength,
			int _glassHoughLinesSpace,
			int _glassMinVote,
			int _glassMaxVote,
			boolean _emotionOn,
			int _emotionMaxThread,
			int _emotionMaxHistory,
			String _emotionDetectionNeutral,
			String _emotionDetectionHappy,
			String _emotionDetectionSad,
			String _emotionDetectionSurprise,
			String _emotionVariableImportance,
			boolean _motionOn,
			int _motionMaxThread
	);
	private native boolean isNotify(long _nativeInstance);
	private native boolean lock(long _nativeInstance);
	private native boolean unlock(long _nativeInstance);
	private native boolean shouldDetectEyes(long _nativeInstance);
	private native void drawFaces(long _nativeInstance, Object rgbaImg, long rgbaAddr);
	private native long getLastNotify(long _nativeInstance);
	/**
	 * The collect methods take a _burn flag, which collectData always passes as false, and a face
	 * index from 0 to the collectFacesSize result minus one.
	 */
	private native int collectFacesSize(long _nativeInstance, boolean _burn);
	private native int[] collectFaceInfosAt(long _nativeInstance, boolean _burn, int _pos);
	private native void collectFaceCroppedAt(long _nativeInstance, boolean _burn, int _pos, Mat _result);
	private native int[] collectFaceGenderAt(long _nativeInstance, boolean _burn, int _pos);
	private native int[] collectFaceEmotionsAt(long _nativeInstance, boolean _burn, int _pos);
	private native int[] collectFaceEmotionsAverageAt(long _nativeInstance, boolean _burn, int _pos);
	private native int[] collectFaceMotionsAt(long _nativeInstance, boolean _burn, int _pos);
	private native int[] getProcessInfos(long _nativeInstance);
	private native void releaseData(long _nativeInstance);

	@Deprecated
	private native void triggerSelfNotify(long _nativeInstance);

	/**
	 * Only writes a verbose log line; it makes no native call.
	 */
	public void selfNotify() {
		Log.v("stdout", "TEST CODE: 1");
	}


	private KFacesData facesData;
	/**
	 * When true, collectData returns early unless the native notification value has changed since
	 * the previous call.
	 */
	private boolean modeNative;

	public KFacesData getFacesData() {
		return facesData;
	}

	public boolean isModeNative() {
		return modeNative;
	}

	public WData(WDataConfig _config, KFacesData _facesData, boolean _modeNative) {
		super(_config);

		facesData = _facesData;
		modeNative = _modeNative;
	}

	/**
	 * Last notification value seen by collectData in native mode; it starts at 0, so a native
	 * value of 0 on the first call counts as nothing new.
	 */
	private long lastNotify = 0;

	@Override
	public SparseArray<Long> impliciteNativeInstance() {
		SparseArray<Long> newNativesTab = new SparseArray<>();

		// Three arguments do not come from the config: the service flag is passed as true, the
		// tracker timeout as 1000, and logging follows KLog.EASY_LOG.
		newNativesTab.put(KEY_DATA, createData(
		        KLog.EASY_LOG,
				getConfig().getAssets().getFile(WData.KEY_DRAWING_ASSET),
				getConfig().drawingNatifShowGhost,
				getConfig().drawingNatifLogSyst,
				getConfig().drawingNatifLogMotion,
				getConfig().drawingNatifLogDatabase,
				getConfig().drawingNatifDepthFactor,
				getConfig().drawingNatifMotionVector,
				getConfig().drawingNatifEmotionLabel,
				getConfig().drawingNatifEmotionGfx,
				getConfig().drawingNatifFace,
				getConfig().drawingNatifFaceTopNoze,
				true,

				getConfig().faceMaxThread,
				getConfig().getAssets().getFile(WData.KEY_FACE_DETECTION),
				getConfig().faceMinNeighbors, getConfig().faceScaleFactor,
				getConfig().faceAutoSize, getConfig().faceMinSizeX, getConfig().faceMinSizeY, getConfig().faceMaxSizeX, getConfig().faceMaxSizeY,

				getConfig().trackerFaceIdentification,
				getConfig().trackerFaceSimilarity,
				getConfig().trackerDistanceThreshold, getConfig().trackerDropTime,
				getConfig().trackerMaxDetect, 1000l,

				getConfig().eyesDetection, getConfig().eyesMaxThread, getConfig().eyesAutoAlign,

				getConfig().genderDetection, getConfig().genderMaxThread,
				getConfig().getAssets().getFile(WData.KEY_GENDER_DETECTION),
				getConfig().genderMinDetect,

				getConfig().glassDetection, getConfig().glassMaxThread,
				getConfig().glassCannyLowThreshold,
				getConfig().glassCannyRatio,
				getConfig().glassCannyKernelSize,
				getConfig().glassHoughLinesLength,
				getConfig().glassHoughLinesSpace,
				getConfig().glassMinVote,
				getConfig().glassMaxVote,

				getConfig().emotionDetection, getConfig().emotionMaxThread, getConfig().emotionMaxHistory,
				getConfig().getAssets().getFile(WData.KEY_EMOTION_DETECTION_NEUTRAL),
				getConfig().getAssets().getFile(WData.KEY_EMOTION_DETECTION_HAPPY),
				getConfig().getAssets().getFile(WData.KEY_EMOTION_DETECTION_SAD),
				getConfig().getAssets().getFile(WData.KEY_EMOTION_DETECTION_SURPRISE),
				getConfig().getAssets().getFile(WData.KEY_EMOTION_VARIABLE_IMPORTANCE),
				getConfig().motionDetection, getConfig().motionMaxThread
		));

		return newNativesTab;
	}

	@Override
	public void impliciteNativeRelease() {
		releaseData(getNativePointer().get(KEY_DATA));
	}

	//_____________________________________________ GETTER AND SETTER
	public long getMainNativePointer() {
		// SparseArray.get returns null for a missing key, so unboxing here throws
		// NullPointerException if no handle was stored under KEY_DATA.
		return getNativePointer().get(KEY_DATA);
	}


	public boolean shouldDetectEyes() {
		return shouldDetectEyes(getMainNativePointer());
	}

	//_____________________________________________
	private class WSyncSubBuffer {
		/**
		 * Native face record read by index in collectData: entries 0 to 23 feed KFace.setValue,
		 * entry 17 is divided by 1000 into a float, entry 22 is used only with glass detection on,
		 * and entry 23 becomes true only when it equals 1.
		 */
		int[] infos;
		/**
		 * gender, emotions, emotionsAverage and motions stay null when the matching detection is
		 * off, and are then passed to setValue as null.
		 */
		int[] gender;
		int[] emotions;
		int[] emotionsAverage;
		int[] motions;
		long timeStamp;
	}
	
	private class WSyncBuffer {
		int facesSize;
		WSyncSubBuffer[] resultObject;
		/**
		 * Native process statistics: index 0 is frame width and index 1 frame height, then a time
		 * and count pair each for face, eyes, gender, glass and emotion at indices 2 to 11.
		 */
		int[] processInfo;
	}

	/**
	 * Fill object KFacesData send to constructor with new data
	 */
	public void collectData() {
		// Does nothing once isAlive reports false, before any native call.
		if(!isAlive()) return;

		if(modeNative) {
			long ln = getLastNotify(getMainNativePointer());

			// An unchanged value means no new result, so the method returns before locking and
			// facesData keeps its previous contents.
			if(ln == lastNotify) return;

			lastNotify = ln;
		}

		WSyncBuffer buffer = new WSyncBuffer();

		// All native reads below run while the instance is locked, so the face count and per-face
		// reads are not interleaved with other lock holders such as synchronizedVoid.
		lock(getMainNativePointer());

		try {
			buffer.facesSize = collectFacesSize(getMainNativePointer(), false);

			buffer.resultObject = new WSyncSubBuffer[buffer.facesSize];

			// The buffer is sized from the native count, not from facesData's capacity, so every
			// reported face is read even if only some can be stored.
			for (int i = 0; i < buffer.facesSize; ++i) {
				WSyncSubBuffer sub = buffer.resultObject[i] = new WSyncSubBuffer();

				sub.infos = collectFaceInfosAt(getMainNativePointer(), false, i);

				if (getConfig().genderDetection) {
					sub.gender = collectFaceGenderAt(getMainNativePointer(), false, i);
				}

				if (getConfig().emotionDetection) {
					sub.emotions = collectFaceEmotionsAt(getMainNativePointer(), false, i);
					sub.emotionsAverage = collectFaceEmotionsAverageAt(getMainNativePointer(), false, i);
				}

				if(getConfig().motionDetection) {
					sub.motions = collectFaceMotionsAt(getMainNativePointer(), false, i);
				}

				sub.timeStamp = System.currentTimeMillis();
			}

			buffer.processInfo = getProcessInfos(getMainNativePointer());
		}
		catch (Exception exc) {
			KLog.e("stdout", "err: ", exc);
		}



		// The lock is released before facesData is written, so copying into Java objects does not
		// hold the native lock.
		unlock(getMainNativePointer());

		int cpt = 0;
		// Slots below the native count are filled and the rest reset. With 5 slots and 3 faces,
		// slots 0 to 2 get values, 3 and 4 are reset and the count becomes 3; with 5 slots and 7
		// faces, faces 5 and 6 are dropped and the count is 5.
		for (int i = 0; i < facesData.getFaces().length; ++i) {

			if(i < buffer.facesSize) {
				WSyncSubBuffer sub = buffer.resultObject[i];

				// Example: infos[17] of 1500 becomes 1.5f; with glass detection off the glass
				// argument is -1 whatever infos[22] holds.
				facesData.getFaces()[i].setValue(
						sub.infos[0],
						sub.infos[1],
						sub.infos[2],
						sub.infos[3],
						sub.infos[4],
						sub.infos[5],
						sub.infos[6],
						sub.infos[7],
						sub.infos[8],
						sub.infos[9],
						sub.infos[10],
						sub.infos[11],
						sub.infos[12],
						sub.infos[13],
						sub.infos[14],
						sub.infos[15],
						sub.infos[16],
						((float) sub.infos[17]) / 1000,
						sub.infos[18],
						sub.infos[19],
						sub.infos[20],
						sub.infos[21],
						getConfig().glassDetection ? sub.infos[22] : -1,
						getConfig().glassMinVote,
						sub.gender,
						sub.emotions,
						sub.emotionsAverage,
						sub.motions,
						sub.timeStamp,
						sub.infos[23] == 1);

				++cpt;
			}
			else {
				facesData.getFaces()[i].reset();
			}
		}

		facesData.setDetectCount(cpt);

		// A null or empty array leaves the previous frame size and statistics in place; the int
		// values widen to long in the time and count fields.
		if(buffer.processInfo != null && buffer.processInfo.length > 0) {
			facesData.getProcessInfos().frameWidth = buffer.processInfo[0];
			facesData.getProcessInfos().frameHeight = buffer.processInfo[1];

			facesData.getProcessInfos().faceTimeProcess = buffer.processInfo[2];
			facesData.getProcessInfos().faceCountProcess = buffer.processInfo[3];

			facesData.getProcessInfos().eyesTimeProcess = buffer.processInfo[4];
	        facesData.getProcessInfos().eyesCountProcess = buffer.processInfo[5];

			facesData.getProcessInfos().genderTimeProcess = buffer.processInfo[6];
	        facesData.getProcessInfos().genderCountProcess = buffer.processInfo[7];

			facesData.getProcessInfos().glassTimeProcess = buffer.processInfo[8];
	        facesData.getProcessInfos().glassCountProcess = buffer.processInfo[9];

	        facesData.getProcessInfos().emotionTimeProcess = buffer.processInfo[10];
	        facesData.getProcessInfos().emotionCountProcess = buffer.processInfo[11];
		}
	}

	/**
	 * Add an operation to execute in synchronized thread with native library
	 *
	 * @param cbSync to execute synchronously
	 */
	public void synchronizedVoid(CallbackSync cbSync) {
		// A null callback returns at once without taking the lock.
		if(cbSync == null) return;

		lock(getMainNativePointer());
		// onExecute runs between lock and unlock of the native instance; unlock runs even when it throws.
		try {
			cbSync.onExecute();
		} finally {
			unlock(getMainNativePointer());
		}
	}

	/**
	 * Callback use to method synchronized void
	 */
	public static interface CallbackSync {
		public void onExecute();
	}

	public void drawFaces(Mat _dst) {
		// Passes both the Mat object and its getNativeObjAddr address to the native drawing call,
		// together with the main handle.
		drawFaces(getMainNativePointer(), _dst, _dst.getNativeObjAddr());
	}
}
