/*
 * Holds the tunable settings for the native face pipeline and registers where its model files
 * live. The constructor maps each asset key from WData to a path under filesDir/assetFolder in the
 * inherited asset table. It then calls reset(), which copies every DEFAULT_ constant into its
 * matching public field. Fields are grouped by stage: drawing, face detection, tracking, eyes,
 * gender, glasses, emotion and motion. Code holding the config can write them directly and call
 * reset() to return to the defaults.
 */
package com.galtefen.whatsthatface.wrapper;

import com.galtefen.noyau.wrapper.KWrapperConfig;

import java.io.File;

public class WDataConfig extends KWrapperConfig {

    public WDataConfig(String filesDir, String assetFolder) {
        // Both parts end in File.separator, so with filesDir "files", assetFolder "models" and "/"
        // as separator the prefix is "files/models/", and each file name below is appended
        // straight after it.
        String prefix = filesDir + File.separator + assetFolder + File.separator;

        // The drawing asset key is given the folder itself, with its trailing separator, rather
        // than a file.
        getAssets().addFile(WData.KEY_DRAWING_ASSET, prefix);
        // Each remaining key points at one file inside that same folder, named by the matching
        // FILE_ constant of WData.
        getAssets().addFile(WData.KEY_FACE_DETECTION, prefix + WData.FILE_FACE_DETECTION);
        getAssets().addFile(WData.KEY_GENDER_DETECTION, prefix + WData.FILE_GENDER_DETECTION);
        getAssets().addFile(WData.KEY_EMOTION_DETECTION_NEUTRAL, prefix + WData.FILE_EMOTION_DETECTION_NEUTRAL);
        getAssets().addFile(WData.KEY_EMOTION_DETECTION_HAPPY, prefix + WData.FILE_EMOTION_DETECTION_HAPPY);
        getAssets().addFile(WData.KEY_EMOTION_DETECTION_SURPRISE, prefix + WData.FILE_EMOTION_DETECTION_SURPRISE);
        getAssets().addFile(WData.KEY_EMOTION_DETECTION_SAD, prefix + WData.FILE_EMOTION_DETECTION_SAD);
        getAssets().addFile(WData.KEY_EMOTION_VARIABLE_IMPORTANCE, prefix + WData.FILE_EMOTION_VARIABLE_IMPORTANCE);

        // Runs after the assets are registered and gives every field of this class its value. None
        // of the fields has an initializer, so without this call each would keep the Java default
        // of false or 0.
        reset();
    }

    //Permet de restaure la config
    public void reset() {
        // Assigns every field declared in this class from its DEFAULT_ constant, discarding any
        // value written since; the inherited asset table filled by the constructor is not touched.
        drawingNatifShowGhost = DEFAULT_DRAWING_NATIF_SHOW_GHOST;
        drawingNatifLogSyst = DEFAULT_DRAWING_NATIF_LOG_SYST;
        drawingNatifLogMotion = DEFAULT_DRAWING_NATIF_LOG_MOTION;
        drawingNatifLogDatabase = DEFAULT_DRAWING_NATIF_LOG_DATABASE;
        drawingNatifDepthFactor = DEFAULT_DRAWING_NATIF_DEPTH_FACTOR;
        drawingNatifMotionVector = DEFAULT_DRAWING_NATIF_MOTION_FACTOR;
        drawingNatifEmotionLabel = DEFAULT_DRAWING_NATIF_EMOTION_LABEL;
        drawingNatifEmotionGfx = DEFAULT_DRAWING_NATIF_EMOTION_GFX;
        drawingNatifFace = DEFAULT_DRAWING_NATIF_FACE;
        drawingNatifFaceTopNoze = DEFAULT_DRAWING_NATIF_FACE_TOPNOZE;

        faceMinThreadTime = DEFAULT_FACE_MIN_THREAD_TIME;
        faceMaxThread = DEFAULT_FACE_MAX_THREAD;
        faceMinNeighbors = DEFAULT_FACE_MIN_NEIGHBORS;
        faceScaleFactor = DEFAULT_FACE_SCALE_FACTOR;
        faceAutoSize = DEFAULT_FACE_AUTO_SIZE;
        // One constant feeds both axes, so the default bounds are square: 180 by 180 at least and,
        // below, 600 by 600 at most.
        faceMinSizeX = DEFAULT_FACE_MIN_SIZE;
        faceMinSizeY = DEFAULT_FACE_MIN_SIZE;
        faceMaxSizeX = DEFAULT_FACE_MAX_SIZE;
        faceMaxSizeY = DEFAULT_FACE_MAX_SIZE;

        trackerFaceIdentification = DEFAULT_TRACKER_FACE_IDENTIFICATION;
        trackerMaxDetect = DEFAULT_TRACKER_MAX_DETECT;
        trackerFaceSimilarity = DEFAULT_TRACKER_FACE_SIMILARITY;
        trackerDistanceThreshold = DEFAULT_TRACKER_DISTANCE_THRESHOLD;
        trackerDropTime = DEFAULT_TRACKER_DROP_TIME;
        // This field lacks the tracker prefix but is reset from a tracker constant; its default
        // equals trackerDropTime's 1000, though it is a long while trackerDropTime is a float.
        maxTimeMsHideFace = DEFAULT_TRACKER_MAX_TIME_MS_HIDE_FACE;

        eyesDetection = DEFAULT_EYES_DETECTION;
        eyesMaxThread = DEFAULT_EYES_MAX_THREAD;
        eyesAutoAlign = DEFAULT_EYES_AUTO_ALIGN;

        genderDetection = DEFAULT_GENDER_DETECTION;
        genderMaxThread = DEFAULT_GENDER_MAX_THREAD;
        genderMinDetect = DEFAULT_GENDER_MIN_DETECT;

        glassDetection = DEFAULT_GLASS_DETECTION;
        glassMaxThread = DEFAULT_GLASS_MAX_THREAD;
        // The seven numeric glass settings are all restored together here, so a value changed on
        // one of them is lost on the next reset().
        glassCannyLowThreshold = DEFAULT_GLASS_CANNY_LOW_THRESHOLD;
        glassCannyRatio = DEFAULT_GLASS_CANNY_RATIO;
        glassCannyKernelSize = DEFAULT_GLASS_CANNY_KERNEL_SIZE;
        glassHoughLinesLength = DEFAULT_GLASS_HOUGHLINES_LENGTH;
        glassHoughLinesSpace = DEFAULT_GLASS_HOUGHLINES_SPACE;
        glassMinVote = DEFAULT_GLASS_MIN_VOTE;
        glassMaxVote = DEFAULT_GLASS_MAX_VOTE;

        emotionDetection = DEFAULT_EMOTION_DETECTION;
        emotionMaxThread = DEFAULT_EMOTION_MAX_THREAD;
        emotionMaxHistory = DEFAULT_EMOTION_MAX_HISTORY;

        motionDetection = DEFAULT_MOTION_DETECTION;
        motionMaxThread = DEFAULT_MOTION_MAX_THREAD;
    }


    //region <DRAWING_CONFIG>
    public static final boolean DEFAULT_DRAWING_NATIF_SHOW_GHOST = true;
    public boolean drawingNatifShowGhost;

    public static final boolean DEFAULT_DRAWING_NATIF_LOG_SYST = true;
    public boolean drawingNatifLogSyst;

    public static final boolean DEFAULT_DRAWING_NATIF_LOG_MOTION = true;
    public boolean drawingNatifLogMotion;

    public static final boolean DEFAULT_DRAWING_NATIF_LOG_DATABASE = true;
    public boolean drawingNatifLogDatabase;

    public static final boolean DEFAULT_DRAWING_NATIF_DEPTH_FACTOR = true;
    public boolean drawingNatifDepthFactor;

    public static final boolean DEFAULT_DRAWING_NATIF_MOTION_FACTOR = true;
    /**
     * reset() copies this constant into drawingNatifMotionVector.
     */
    public boolean drawingNatifMotionVector;

    public static final boolean DEFAULT_DRAWING_NATIF_EMOTION_LABEL = true;
    public boolean drawingNatifEmotionLabel;

    /**
     * Off by default, like DEFAULT_DRAWING_NATIF_FACE_TOPNOZE below; the other eight drawing flags
     * default to true.
     */
    public static final boolean DEFAULT_DRAWING_NATIF_EMOTION_GFX = false;
    public boolean drawingNatifEmotionGfx;

    public static final boolean DEFAULT_DRAWING_NATIF_FACE = true;
    public boolean drawingNatifFace;

    public static final boolean DEFAULT_DRAWING_NATIF_FACE_TOPNOZE = false;
    public boolean drawingNatifFaceTopNoze;
    //endregion

    //region <FACE_DETECTION_CONFIG>
    /**
     * Permet de definir le temps minimal entre deux detections de Visage.
     */
    public static final long DEFAULT_FACE_MIN_THREAD_TIME = 25;
    /**
     * Stored as a long with a default of 25, unlike the int settings that follow.
     */
    public long faceMinThreadTime;

    /**
     * Permet de definir le nombre maximum utilisable pour la detection de Visages
     */
    public static final int DEFAULT_FACE_MAX_THREAD = 1;
    /**
     * Like the eyes, gender, glass, emotion and motion thread caps, this defaults to 1; unlike
     * those stages, face detection has no on/off flag here.
     */
    public int faceMaxThread;

    /**
     * Permet de definir le minimum de voisin convenable avec la baze de donné de l'algo
     * en cour d'execution
     */
    public static final int DEFAULT_FACE_MIN_NEIGHBORS = 5;
    public int faceMinNeighbors;

    /**
     * Facteur de reduction applique a chaque parcour de la recherche des visages.
     */
    public static final double DEFAULT_FACE_SCALE_FACTOR = 1.1;
    public double faceScaleFactor;

    /**
     * Determine si l'algo decide de lui meme les dimension des objets qu'il doit detecter
     */
    public static final boolean DEFAULT_FACE_AUTO_SIZE = true;
    public boolean faceAutoSize;

    /**
     * Permet de definir la dimension minimal des visages detectable
     */
    public static final int DEFAULT_FACE_MIN_SIZE = 180;
    public int faceMinSizeX;
    public int faceMinSizeY;

    /**
     * Permet de definir la dimension maximal des visages detectable
     */
    public static final int DEFAULT_FACE_MAX_SIZE = 600;
    public int faceMaxSizeX;
    public int faceMaxSizeY;
    //endregion

    //region <FACE_TRACKER_CONFIG>
    public static final boolean DEFAULT_TRACKER_FACE_IDENTIFICATION = true;
    public boolean trackerFaceIdentification;

    public static final int DEFAULT_TRACKER_MAX_DETECT = 20;
    public int trackerMaxDetect;

    public static final double DEFAULT_TRACKER_FACE_SIMILARITY = 0.8;
    public double trackerFaceSimilarity;

    public static final float DEFAULT_TRACKER_DISTANCE_THRESHOLD = 0.5f;
    public float trackerDistanceThreshold;

    /**
     * A float holding a whole number: the int literal 1000 is widened to 1000.0f.
     */
    public static final float DEFAULT_TRACKER_DROP_TIME = 1000;
    public float trackerDropTime;

    public static final long DEFAULT_TRACKER_MAX_TIME_MS_HIDE_FACE = 1000;
    public long maxTimeMsHideFace;
    //endregion <FACE_TRACKER_CONFIG>

    //region <EYES_DETECTION_CONFIG>
    public static final boolean DEFAULT_EYES_DETECTION = true;
    public boolean eyesDetection;

    public static final int DEFAULT_EYES_MAX_THREAD = 1;
    public int eyesMaxThread;

    public static final boolean DEFAULT_EYES_AUTO_ALIGN = false;
    public boolean eyesAutoAlign;
    //endregion

    //region <GENDER_DETECTION_CONFIG>
    public static final boolean DEFAULT_GENDER_DETECTION = true;
    public boolean genderDetection;

    public static final int DEFAULT_GENDER_MAX_THREAD = 1;
    public int genderMaxThread;

    public static final int DEFAULT_GENDER_MIN_DETECT = 0;
    public int genderMinDetect;
    //endregion

    //region <GLASS_DETECTION_CONFIG>
    public static final boolean DEFAULT_GLASS_DETECTION = true;
    public boolean glassDetection;

    public static final int DEFAULT_GLASS_MAX_THREAD = 1;
    public int glassMaxThread;

    public static final int DEFAULT_GLASS_CANNY_LOW_THRESHOLD = 60;
    public int glassCannyLowThreshold;

    public static final int DEFAULT_GLASS_CANNY_RATIO = 3;
    public int glassCannyRatio;

    public static final int DEFAULT_GLASS_CANNY_KERNEL_SIZE = 3;
    public int glassCannyKernelSize;

    public static final int DEFAULT_GLASS_HOUGHLINES_LENGTH = 30;
    public int glassHoughLinesLength;

    public static final int DEFAULT_GLASS_HOUGHLINES_SPACE = 15;
    public int glassHoughLinesSpace;

    public static final int DEFAULT_GLASS_MIN_VOTE = 5;
    /**
     * With the defaults the vote range runs from 5 to 15.
     */
    public int glassMinVote;

    public static final int DEFAULT_GLASS_MAX_VOTE = 15;
    public int glassMaxVote;
    //endregion

    //region <EMOTION_DETECTION_CONFIG>
    public static final boolean DEFAULT_EMOTION_DETECTION = true;
    public boolean emotionDetection;

    public static final int DEFAULT_EMOTION_MAX_THREAD = 1;
    public int emotionMaxThread;

    public static final int DEFAULT_EMOTION_MAX_HISTORY = 5;
    public int emotionMaxHistory;
    //endregion

    //region <MOTION_DETECTION_CONFIG>
    public static final boolean DEFAULT_MOTION_DETECTION = true;
    public boolean motionDetection;

    public static final int DEFAULT_MOTION_MAX_THREAD = 1;
    public int motionMaxThread;
    //endregion

}
