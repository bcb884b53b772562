/*
 * Holds one frame's face analysis results in preallocated objects that are rewritten in place. The
 * constructor fixes how many KFace slots exist and creates each one, plus a single KProcessInfos.
 * WData.collectData then overwrites the slots and sets the detected count through the protected
 * setter. It also writes the frame size, timing and count fields of KProcessInfos directly, which
 * works because both classes share this package.
 */
package com.galtefen.whatsthatface.wrapper;

public class KFacesData {

	public int getDetectCount() {
		return detectCount;
	}

	// WDATA use
	protected void setDetectCount(int detectCount) {
		this.detectCount = detectCount;
	}

	public KFace[] getFaces() {
		return faces;
	}
	
	public long getCountNewFaces() {
		return countNewFaces;
	}
	
	protected void setCountNewFaces(long countNewFaces) {
		this.countNewFaces = countNewFaces;
	}

	public KProcessInfos getProcessInfos() {
		return processInfos;
	}

	/**
	 * Number of slots filled by the latest collectData run; it cannot exceed faces.length because
	 * that loop counts only indices below the array length.
	 */
	private int detectCount;
	private KFace[] faces;
	private long countNewFaces;
	private KProcessInfos processInfos;

	/**
	 * Inner, non-static class, so each instance is tied to its KFacesData; the constructor creates
	 * the one this object holds, and its fields are filled from the native process-info array.
	 */
	public class KProcessInfos {
		protected long faceCountProcess, eyesCountProcess, genderCountProcess, glassCountProcess, emotionCountProcess;
		
		protected int frameWidth;
		protected int frameHeight;
		
		protected long faceTimeProcess,
					eyesTimeProcess,
					genderTimeProcess,
					glassTimeProcess,
					emotionTimeProcess;

		/**
		 * @return the faceCountProcess
		 */
		public long getFaceCountProcess() {
			return faceCountProcess;
		}


		/**
		 * @return the eyesCountProcess
		 */
		public long getEyesCountProcess() {
			return eyesCountProcess;
		}


		/**
		 * @return the genderCountProcess
		 */
		public long getGenderCountProcess() {
			return genderCountProcess;
		}


		/**
		 * @return the glassCountProcess
		 */
		public long getGlassCountProcess() {
			return glassCountProcess;
		}


		/**
		 * @return the emotionCountProcess
		 */
		public long getEmotionCountProcess() {
			return emotionCountProcess;
		}


		/**
		 * @return the frameWidth
		 */
		public int getFrameWidth() {
			return frameWidth;
		}


		/**
		 * @return the frameHeight
		 */
		public int getFrameHeight() {
			return frameHeight;
		}


		/**
		 * @return the faceTimeProcess
		 */
		public long getFaceTimeProcess() {
			return faceTimeProcess;
		}


		/**
		 * @return the eyesTimeProcess
		 */
		public long getEyesTimeProcess() {
			return eyesTimeProcess;
		}


		/**
		 * @return the genderTimeProcess
		 */
		public long getGenderTimeProcess() {
			return genderTimeProcess;
		}


		/**
		 * @return the glassTimeProcess
		 */
		public long getGlassTimeProcess() {
			return glassTimeProcess;
		}


		/**
		 * @return the emotionTimeProcess
		 */
		public long getEmotionTimeProcess() {
			return emotionTimeProcess;
		}
	}

	public KFacesData(int maxFacesDetect) {
		// Array length is fixed here: zero gives an empty array, and a negative value throws
		// NegativeArraySizeException.
		this.faces = new KFace[maxFacesDetect];
		for (int i = 0; i < maxFacesDetect; ++i) {
			this.faces[i] = new KFace();
		}

		this.processInfos = new KProcessInfos();
		
	}
	
}
