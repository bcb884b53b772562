/*
 * Stand-in for the closed native face-analysis engine libwhatsthatface.so, which can't be had.
 * It implements the JNI methods that com.galtefen.whatsthatface.wrapper calls, in the layouts that
 * the Java side reads. Face detection is handed to OpenCV's CascadeClassifier; eyes, pupils,
 * rotation, the top-nose box, glass votes and motions are computed from the frame with OpenCV.
 * Gender and emotion need the maker's models: their passes run and answer true, the gender stays
 * undetermined with no votes and no emotion is recorded.
 * The licence server can't be had either: this licence manager always refuses, with the code
 * LICENCE_REFUSED (403); no scenario is submitted and no motion is recorded.
 */
#include <jni.h>

#include <algorithm>
#include <chrono>
#include <cmath>
#include <mutex>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

namespace {

const int LICENCE_REFUSED = 403;

// KMotionState and KMotionEvent codes
const int STATE_CALIBRATE = 1, STATE_READY = 2;
const int MOVE_UP = 10, MOVE_DOWN = 11, MOVE_LEFT = 12, MOVE_RIGHT = 13, MOVE_FORWARD = 20, MOVE_BACKWARD = 21;

// Stage order of the process infos and of switchState
enum Stage { FACE, EYES, GENDER, GLASS, EMOTION, MOTION, STAGES };

long long nowMs() {
    return std::chrono::duration_cast<std::chrono::milliseconds>(
            std::chrono::steady_clock::now().time_since_epoch()).count();
}

std::string str(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::string();
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

jintArray ints(JNIEnv* env, const std::vector<int>& v) {
    jintArray a = env->NewIntArray((jsize) v.size());
    if (!v.empty()) env->SetIntArrayRegion(a, 0, (jsize) v.size(), v.data());
    return a;
}

struct Face {
    int id = 0;
    cv::Rect box;
    bool visible = true;
    long long lastSeen = 0;
    // relative to the face's top-left corner
    cv::Rect leftEye, rightEye, topNose;
    cv::Point leftPupil, rightPupil;
    int rotation = 0; // thousandths of a degree
    int glassVote = 0;
    bool tracked = false; // seen on an earlier motion pass
    cv::Rect previous;
    int motionState = STATE_CALIBRATE, motionEvent = 0;
};

struct Config {
    bool logOn;
    std::string drawingAsset;
    bool showGhost, logSyst, logMotion, logDatabase, depthFactor, motionVector, emotionLabel, emotionGfx,
            drawFace, drawTopNose, serviceOn;
    int faceMaxThread;
    std::string faceCascade;
    int faceMinNeighbors;
    double faceScaleFactor;
    bool faceAutoSize;
    int faceMinX, faceMinY, faceMaxX, faceMaxY;
    bool trackerIdentification;
    double trackerSimilarity;
    float trackerDistance, trackerDropTime;
    int trackerMaxDetect;
    long long trackerTimeout;
    bool eyesOn;
    int eyesMaxThread;
    bool eyesAutoAlign, genderOn;
    int genderMaxThread;
    std::string genderCascade;
    int genderMinDetect;
    bool glassOn;
    int glassMaxThread, cannyLow, cannyRatio, cannyKernel, houghLength, houghSpace, glassMinVote, glassMaxVote;
    bool emotionOn;
    int emotionMaxThread, emotionMaxHistory;
    std::string emotionNeutral, emotionHappy, emotionSad, emotionSurprise, emotionImportance;
    bool motionOn;
    int motionMaxThread;
};

struct Data {
    Config cfg;
    std::recursive_mutex mutex;
    cv::CascadeClassifier cascade;
    cv::Mat grey, blurred;
    std::vector<Face> faces;
    int nextId = 0;
    long long notify = 0;
    int frameWidth = 0, frameHeight = 0;
    long long time[STAGES] = {0}, count[STAGES] = {0};
    bool recordGender = false;
    std::vector<int> recordedGender;
};

struct Service {
    Data* data;
    bool running = false;
    bool stages[STAGES];
};

struct Licence {
    std::string appPackage, manufacturer, model, op, os, timezone, uuid, writablePath, key;
};

Data* D(jlong p) { return reinterpret_cast<Data*>(p); }

class Timed {
    Data* d; Stage s; long long start;
public:
    Timed(Data* data, Stage stage) : d(data), s(stage), start(nowMs()) {}
    ~Timed() { d->time[s] = nowMs() - start; d->count[s]++; d->notify++; }
};

cv::Point centre(const cv::Rect& r) { return cv::Point(r.x + r.width / 2, r.y + r.height / 2); }

int faceStage(Data* d, const cv::Mat& rgba) {
    Timed t(d, FACE);
    d->frameWidth = rgba.cols;
    d->frameHeight = rgba.rows;
    cv::cvtColor(rgba, d->grey, rgba.channels() == 4 ? cv::COLOR_RGBA2GRAY : cv::COLOR_RGB2GRAY);
    cv::equalizeHist(d->grey, d->grey);
    cv::GaussianBlur(d->grey, d->blurred, cv::Size(5, 5), 0);
    std::vector<cv::Rect> found;
    if (!d->cascade.empty()) {
        const Config& c = d->cfg;
        if (c.faceAutoSize)
            d->cascade.detectMultiScale(d->grey, found, c.faceScaleFactor, c.faceMinNeighbors);
        else
            d->cascade.detectMultiScale(d->grey, found, c.faceScaleFactor, c.faceMinNeighbors, 0,
                                        cv::Size(c.faceMinX, c.faceMinY), cv::Size(c.faceMaxX, c.faceMaxY));
    }
    long long now = nowMs();
    std::vector<Face> next;
    if (!d->cfg.trackerIdentification) {
        for (size_t i = 0; i < found.size(); i++) {
            Face f;
            f.id = (int) i;
            f.box = found[i];
            f.lastSeen = now;
            next.push_back(f);
        }
    } else {
        std::vector<bool> matched(d->faces.size(), false);
        for (const cv::Rect& r : found) {
            int best = -1;
            double bestDist = d->cfg.trackerDistance * r.width;
            for (size_t j = 0; j < d->faces.size(); j++) {
                cv::Point a = centre(r), b = centre(d->faces[j].box);
                double dist = std::hypot(a.x - b.x, a.y - b.y);
                if (!matched[j] && dist <= bestDist) { best = (int) j; bestDist = dist; }
            }
            Face f;
            if (best >= 0) { matched[best] = true; f = d->faces[best]; }
            else f.id = d->nextId++;
            f.box = r;
            f.visible = true;
            f.lastSeen = now;
            next.push_back(f);
        }
        for (size_t j = 0; j < d->faces.size(); j++) {
            if (!matched[j] && now - d->faces[j].lastSeen < d->cfg.trackerDropTime) {
                Face f = d->faces[j];
                f.visible = false;
                next.push_back(f);
            }
        }
    }
    if ((int) next.size() > d->cfg.trackerMaxDetect) next.resize(std::max(0, d->cfg.trackerMaxDetect));
    d->faces = next;
    return (int) found.size();
}

cv::Rect part(const cv::Rect& face, double x, double y, double w, double h) {
    return cv::Rect((int) (face.width * x), (int) (face.height * y), (int) (face.width * w), (int) (face.height * h));
}

// the darkest point of the eye box, relative to the face
cv::Point pupil(Data* d, const Face& f, const cv::Rect& eye) {
    cv::Rect abs = (eye + f.box.tl()) & cv::Rect(0, 0, d->blurred.cols, d->blurred.rows);
    if (abs.area() == 0) return cv::Point();
    cv::Point at;
    cv::minMaxLoc(d->blurred(abs), nullptr, nullptr, &at, nullptr);
    return at + abs.tl() - f.box.tl();
}

bool eyesStage(Data* d) {
    Timed t(d, EYES);
    bool any = false;
    for (Face& f : d->faces) {
        if (!f.visible || d->blurred.empty()) continue;
        f.leftEye = part(f.box, 0.15, 0.28, 0.3, 0.2);
        f.rightEye = part(f.box, 0.55, 0.28, 0.3, 0.2);
        f.topNose = part(f.box, 0.35, 0.25, 0.3, 0.2);
        f.leftPupil = pupil(d, f, f.leftEye);
        f.rightPupil = pupil(d, f, f.rightEye);
        f.rotation = (int) std::lround(1000.0 * std::atan2(f.rightPupil.y - f.leftPupil.y, f.rightPupil.x - f.leftPupil.x) * 180.0 / CV_PI);
        any = true;
    }
    return any;
}

bool glassStage(Data* d) {
    Timed t(d, GLASS);
    const Config& c = d->cfg;
    bool any = false;
    for (Face& f : d->faces) {
        cv::Rect abs = (f.topNose + f.box.tl()) & cv::Rect(0, 0, d->grey.cols, d->grey.rows);
        if (!f.visible || f.topNose.area() == 0 || abs.area() == 0) continue;
        cv::Mat edges;
        cv::Canny(d->grey(abs), edges, c.cannyLow, c.cannyLow * c.cannyRatio, c.cannyKernel);
        std::vector<cv::Vec4i> lines;
        cv::HoughLinesP(edges, lines, 1, CV_PI / 180, std::max(1, c.houghLength / 2), c.houghLength, c.houghSpace);
        f.glassVote = std::min((int) lines.size(), c.glassMaxVote);
        any = true;
    }
    return any;
}

bool genderStage(Data* d) {
    Timed t(d, GENDER);
    for (const Face& f : d->faces)
        if (f.visible && d->recordGender) d->recordedGender.push_back(-1);
    return true;
}

bool emotionStage(Data* d) {
    Timed t(d, EMOTION);
    return true;
}

void motionStage(Data* d) {
    for (Face& f : d->faces) {
        if (!f.visible) continue;
        f.motionEvent = 0;
        if (!f.tracked) {
            f.motionState = STATE_CALIBRATE;
            f.tracked = true;
        } else {
            f.motionState = STATE_READY;
            cv::Point move = centre(f.box) - centre(f.previous);
            double size = f.previous.width;
            if (std::abs(move.x) > size / 4 && std::abs(move.x) >= std::abs(move.y))
                f.motionEvent = move.x < 0 ? MOVE_LEFT : MOVE_RIGHT;
            else if (std::abs(move.y) > size / 4)
                f.motionEvent = move.y < 0 ? MOVE_UP : MOVE_DOWN;
            else if (f.box.width > size * 1.2)
                f.motionEvent = MOVE_FORWARD;
            else if (f.box.width < size * 0.8)
                f.motionEvent = MOVE_BACKWARD;
        }
        f.previous = f.box;
    }
    d->notify++;
}

} // namespace

#define WDATA(name) JNICALL Java_com_galtefen_whatsthatface_wrapper_WData_##name
#define WSERVICE(name) JNICALL Java_com_galtefen_whatsthatface_wrapper_WServiceNative_##name
#define WDETECT(cls, name) JNICALL Java_com_galtefen_whatsthatface_wrapper_##cls##_##name

extern "C" {

JNIEXPORT jlong WDATA(createData)(JNIEnv* env, jobject,
        jboolean logOn, jstring drawingAsset, jboolean showGhost, jboolean logSyst, jboolean logMotion,
        jboolean logDatabase, jboolean depthFactor, jboolean motionVector, jboolean emotionLabel,
        jboolean emotionGfx, jboolean drawFace, jboolean drawTopNose, jboolean serviceOn,
        jint faceMaxThread, jstring faceCascade, jint faceMinNeighbors, jdouble faceScaleFactor,
        jboolean faceAutoSize, jint faceMinX, jint faceMinY, jint faceMaxX, jint faceMaxY,
        jboolean trackerIdentification, jdouble trackerSimilarity, jfloat trackerDistance,
        jfloat trackerDropTime, jint trackerMaxDetect, jlong trackerTimeout,
        jboolean eyesOn, jint eyesMaxThread, jboolean eyesAutoAlign,
        jboolean genderOn, jint genderMaxThread, jstring genderCascade, jint genderMinDetect,
        jboolean glassOn, jint glassMaxThread, jint cannyLow, jint cannyRatio, jint cannyKernel,
        jint houghLength, jint houghSpace, jint glassMinVote, jint glassMaxVote,
        jboolean emotionOn, jint emotionMaxThread, jint emotionMaxHistory, jstring emotionNeutral,
        jstring emotionHappy, jstring emotionSad, jstring emotionSurprise, jstring emotionImportance,
        jboolean motionOn, jint motionMaxThread) {
    Data* d = new Data();
    d->cfg = Config{logOn != 0, str(env, drawingAsset), showGhost != 0, logSyst != 0, logMotion != 0,
            logDatabase != 0, depthFactor != 0, motionVector != 0, emotionLabel != 0, emotionGfx != 0,
            drawFace != 0, drawTopNose != 0, serviceOn != 0, faceMaxThread, str(env, faceCascade),
            faceMinNeighbors, faceScaleFactor, faceAutoSize != 0, faceMinX, faceMinY, faceMaxX, faceMaxY,
            trackerIdentification != 0, trackerSimilarity, trackerDistance, trackerDropTime, trackerMaxDetect,
            trackerTimeout, eyesOn != 0, eyesMaxThread, eyesAutoAlign != 0, genderOn != 0, genderMaxThread,
            str(env, genderCascade), genderMinDetect, glassOn != 0, glassMaxThread, cannyLow, cannyRatio,
            cannyKernel, houghLength, houghSpace, glassMinVote, glassMaxVote, emotionOn != 0,
            emotionMaxThread, emotionMaxHistory, str(env, emotionNeutral), str(env, emotionHappy),
            str(env, emotionSad), str(env, emotionSurprise), str(env, emotionImportance), motionOn != 0,
            motionMaxThread};
    try {
        d->cascade.load(d->cfg.faceCascade); // an unreadable file leaves it empty: no face is found
    } catch (const cv::Exception&) {
    }
    return reinterpret_cast<jlong>(d);
}

JNIEXPORT jboolean WDATA(lock)(JNIEnv*, jobject, jlong p) { D(p)->mutex.lock(); return JNI_TRUE; }
JNIEXPORT jboolean WDATA(unlock)(JNIEnv*, jobject, jlong p) { D(p)->mutex.unlock(); return JNI_TRUE; }

JNIEXPORT jboolean WDATA(shouldDetectEyes)(JNIEnv*, jobject, jlong p) {
    Data* d = D(p);
    std::lock_guard<std::recursive_mutex> g(d->mutex);
    if (!d->cfg.eyesOn) return JNI_FALSE;
    for (const Face& f : d->faces) if (f.visible) return JNI_TRUE;
    return JNI_FALSE;
}

JNIEXPORT void WDATA(drawFaces)(JNIEnv*, jobject, jlong p, jobject, jlong matAddr) {
    Data* d = D(p);
    cv::Mat& m = *reinterpret_cast<cv::Mat*>(matAddr);
    std::lock_guard<std::recursive_mutex> g(d->mutex);
    for (const Face& f : d->faces) {
        if (!f.visible) continue;
        if (d->cfg.drawFace) cv::rectangle(m, f.box, cv::Scalar(250, 250, 0, 255), 2);
        if (f.leftEye.area() > 0) {
            int radius = std::max(2, f.box.width / 30);
            cv::circle(m, f.leftPupil + f.box.tl(), radius, cv::Scalar(250, 0, 0, 255), cv::FILLED);
            cv::circle(m, f.rightPupil + f.box.tl(), radius, cv::Scalar(250, 0, 0, 255), cv::FILLED);
        }
        if (d->cfg.drawTopNose && f.topNose.area() > 0)
            cv::rectangle(m, f.topNose + f.box.tl(), cv::Scalar(0, 250, 0, 255), 1);
    }
}

JNIEXPORT jlong WDATA(getLastNotify)(JNIEnv*, jobject, jlong p) {
    std::lock_guard<std::recursive_mutex> g(D(p)->mutex);
    return D(p)->notify;
}

JNIEXPORT jint WDATA(collectFacesSize)(JNIEnv*, jobject, jlong p, jboolean) {
    std::lock_guard<std::recursive_mutex> g(D(p)->mutex);
    return (jint) D(p)->faces.size();
}

JNIEXPORT jintArray WDATA(collectFaceInfosAt)(JNIEnv* env, jobject, jlong p, jboolean, jint pos) {
    Data* d = D(p);
    std::lock_guard<std::recursive_mutex> g(d->mutex);
    if (pos < 0 || pos >= (jint) d->faces.size()) return ints(env, std::vector<int>(24, 0));
    const Face& f = d->faces[pos];
    return ints(env, {f.id, f.box.x, f.box.y, f.box.width, f.box.height,
            f.leftEye.x, f.leftEye.y, f.leftEye.width, f.leftEye.height, f.leftPupil.x, f.leftPupil.y,
            f.rightEye.x, f.rightEye.y, f.rightEye.width, f.rightEye.height, f.rightPupil.x, f.rightPupil.y,
            f.rotation, f.topNose.x, f.topNose.y, f.topNose.width, f.topNose.height, f.glassVote,
            f.visible ? 1 : 0});
}

JNIEXPORT jintArray WDATA(collectFaceGenderAt)(JNIEnv* env, jobject, jlong p, jboolean, jint) {
    return ints(env, {-1, 0, 0, 0, D(p)->cfg.genderMinDetect});
}

JNIEXPORT jintArray WDATA(collectFaceEmotionsAt)(JNIEnv* env, jobject, jlong, jboolean, jint) {
    return ints(env, {0, 3});
}

JNIEXPORT jintArray WDATA(collectFaceEmotionsAverageAt)(JNIEnv* env, jobject, jlong, jboolean, jint) {
    return ints(env, {0, 3});
}

JNIEXPORT jintArray WDATA(collectFaceMotionsAt)(JNIEnv* env, jobject, jlong p, jboolean, jint pos) {
    Data* d = D(p);
    std::lock_guard<std::recursive_mutex> g(d->mutex);
    if (pos < 0 || pos >= (jint) d->faces.size()) return ints(env, {0, 0, 0});
    return ints(env, {0, d->faces[pos].motionState, d->faces[pos].motionEvent});
}

JNIEXPORT jintArray WDATA(getProcessInfos)(JNIEnv* env, jobject, jlong p) {
    Data* d = D(p);
    std::lock_guard<std::recursive_mutex> g(d->mutex);
    std::vector<int> v = {d->frameWidth, d->frameHeight};
    for (int s = FACE; s <= EMOTION; s++) {
        v.push_back((int) d->time[s]);
        v.push_back((int) d->count[s]);
    }
    return ints(env, v);
}

JNIEXPORT void WDATA(releaseData)(JNIEnv*, jobject, jlong p) { delete D(p); }

// ---- service and licence

JNIEXPORT jlong WSERVICE(createLicenceManager)(JNIEnv* env, jobject, jobject, jstring appPackage,
        jstring manufacturer, jstring model, jstring op, jstring os, jstring timezone, jstring uuid,
        jstring writablePath, jstring key) {
    return reinterpret_cast<jlong>(new Licence{str(env, appPackage), str(env, manufacturer), str(env, model),
            str(env, op), str(env, os), str(env, timezone), str(env, uuid), str(env, writablePath), str(env, key)});
}

JNIEXPORT jlong WSERVICE(createService)(JNIEnv*, jobject, jobject, jlong p, jboolean) {
    Data* d = D(p);
    Service* s = new Service{d};
    bool on[STAGES] = {true, d->cfg.eyesOn, d->cfg.genderOn, d->cfg.glassOn, d->cfg.emotionOn, d->cfg.motionOn};
    std::copy(on, on + STAGES, s->stages);
    return reinterpret_cast<jlong>(s);
}

JNIEXPORT jboolean WSERVICE(submitRGBA)(JNIEnv*, jobject, jobject, jlong p, jlong service, jobject, jlong matAddr) {
    Service* s = reinterpret_cast<Service*>(service);
    if (!s->running) return JNI_FALSE;
    Data* d = D(p);
    const cv::Mat& rgba = *reinterpret_cast<cv::Mat*>(matAddr);
    std::lock_guard<std::recursive_mutex> g(d->mutex);
    if (s->stages[FACE]) faceStage(d, rgba);
    if (s->stages[EYES]) eyesStage(d);
    if (s->stages[GLASS]) glassStage(d);
    if (s->stages[GENDER]) genderStage(d);
    if (s->stages[EMOTION]) emotionStage(d);
    if (s->stages[MOTION]) motionStage(d);
    return JNI_TRUE;
}

JNIEXPORT jboolean WSERVICE(startService)(JNIEnv*, jobject, jobject, jlong, jlong service) {
    reinterpret_cast<Service*>(service)->running = true;
    return JNI_TRUE;
}

JNIEXPORT jboolean WSERVICE(pauseService)(JNIEnv*, jobject, jobject, jlong, jlong service) {
    reinterpret_cast<Service*>(service)->running = false;
    return JNI_TRUE;
}

JNIEXPORT jboolean WSERVICE(killService)(JNIEnv*, jobject, jobject, jlong p, jlong service, jint) {
    std::lock_guard<std::recursive_mutex> g(D(p)->mutex); // waits for a running pass
    reinterpret_cast<Service*>(service)->running = false;
    return JNI_TRUE;
}

JNIEXPORT void WSERVICE(releaseService)(JNIEnv*, jobject, jobject, jlong, jlong service) {
    delete reinterpret_cast<Service*>(service);
}

JNIEXPORT jboolean WSERVICE(switchState)(JNIEnv* env, jobject, jobject, jlong p, jlong service, jintArray states) {
    if (states == nullptr) return JNI_FALSE;
    Service* s = reinterpret_cast<Service*>(service);
    jsize n = std::min<jsize>(env->GetArrayLength(states), STAGES);
    std::vector<jint> v(n);
    env->GetIntArrayRegion(states, 0, n, v.data());
    std::lock_guard<std::recursive_mutex> g(D(p)->mutex);
    for (jsize i = 0; i < n; i++) s->stages[i] = v[i] != 0;
    return JNI_TRUE;
}

JNIEXPORT void WSERVICE(resetCollectedData)(JNIEnv*, jobject, jobject, jlong p, jlong) {
    Data* d = D(p);
    std::lock_guard<std::recursive_mutex> g(d->mutex);
    d->faces.clear();
    std::fill(d->time, d->time + STAGES, 0);
    std::fill(d->count, d->count + STAGES, 0);
    d->notify++;
}

JNIEXPORT jboolean WSERVICE(randomScenario)(JNIEnv*, jobject, jobject, jlong, jlong, jlong, jint, jint, jlong, jlong) {
    return JNI_FALSE;
}

JNIEXPORT jboolean WSERVICE(submitScenario)(JNIEnv*, jobject, jobject, jlong, jlong, jlong, jintArray, jlong, jlong) {
    return JNI_FALSE;
}

JNIEXPORT jint WSERVICE(getLicenceAuthErrorCode)(JNIEnv*, jobject, jobject, jlong) { return LICENCE_REFUSED; }

JNIEXPORT jintArray WSERVICE(getRecordedMotion)(JNIEnv* env, jobject, jobject, jlong, jlong, jlong) {
    return ints(env, {});
}

JNIEXPORT jboolean WSERVICE(startRecordGender)(JNIEnv*, jobject, jobject, jlong p, jlong) {
    std::lock_guard<std::recursive_mutex> g(D(p)->mutex);
    D(p)->recordedGender.clear();
    D(p)->recordGender = true;
    return JNI_TRUE;
}

JNIEXPORT jboolean WSERVICE(stopRecordGender)(JNIEnv*, jobject, jobject, jlong p, jlong) {
    std::lock_guard<std::recursive_mutex> g(D(p)->mutex);
    D(p)->recordGender = false;
    return JNI_TRUE;
}

JNIEXPORT jintArray WSERVICE(getRecordedGender)(JNIEnv* env, jobject, jobject, jlong p, jlong) {
    std::lock_guard<std::recursive_mutex> g(D(p)->mutex);
    return ints(env, D(p)->recordedGender);
}

// ---- detectors of the multi-thread service: each works on the shared data, whose pointer is its handle

#define DETECTOR(cls, name, type, call)                                                             \
    JNIEXPORT jlong WDETECT(cls, create##name)(JNIEnv*, jobject, jobject, jlong p, jboolean) { return p; } \
    JNIEXPORT void WDETECT(cls, release##name)(JNIEnv*, jobject, jobject, jlong, jlong) {}             \
    JNIEXPORT type WDETECT(cls, process##name)(JNIEnv*, jobject, jobject, jlong p, jlong) {            \
        std::lock_guard<std::recursive_mutex> g(D(p)->mutex);                                       \
        return call(D(p)) ? JNI_TRUE : JNI_FALSE;                                                   \
    }

DETECTOR(WEyesDetection, Eyesdetection, jboolean, eyesStage)
DETECTOR(WGlassDetection, Glassdetection, jboolean, glassStage)
DETECTOR(WGenderDetection, Genderdetection, jboolean, genderStage)
DETECTOR(WEmotionDetection, Emotiondetection, jboolean, emotionStage)

JNIEXPORT jlong WDETECT(WFaceDetection, createFacedetection)(JNIEnv*, jobject, jobject, jlong p, jboolean) { return p; }
JNIEXPORT void WDETECT(WFaceDetection, releaseFacedetection)(JNIEnv*, jobject, jobject, jlong, jlong) {}

JNIEXPORT jint WDETECT(WFaceDetection, processFacedetection)(JNIEnv*, jobject, jobject, jlong p, jlong, jobject, jlong matAddr) {
    std::lock_guard<std::recursive_mutex> g(D(p)->mutex);
    return faceStage(D(p), *reinterpret_cast<cv::Mat*>(matAddr));
}

} // extern "C"
