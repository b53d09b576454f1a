// JNI half of com.caldalix.dlib.FaceProcessor: face detection and landmarks with dlib, blemish
// removal (inpainting) and skin smoothing with OpenCV.
// Pixels move through Bitmap.getPixels/setPixels called over JNI (ARGB_8888 ints, which are
// B,G,R,A bytes in memory), so the same code runs on a device and on a JVM (Robolectric).
#include <jni.h>

#include <dlib/image_processing.h>
#include <dlib/image_processing/frontal_face_detector.h>
#include <opencv2/imgproc.hpp>
#include <opencv2/photo.hpp>

#include <algorithm>
#include <cstdio>
#include <cstring>
#include <vector>

namespace {

// Lives in FaceProcessor.mNativeFaceDetContext.
struct Ctx {
    dlib::frontal_face_detector detector = dlib::get_frontal_face_detector();
    dlib::shape_predictor predictor;
    bool hasPredictor = false;
    cv::Mat original;  // BGR, the image setFaceMask was given; undo/redo replays start from it
    cv::Mat mask;      // CV_8U, 255 on the face's skin, same size as original
    int faceWidth = 0; // in mask pixels
};

struct Face {
    dlib::rectangle box;
    double confidence;
    std::vector<cv::Point> points;  // 68 landmarks, or none without the predictor
};

void logError(const char* where, const char* what) {
    fprintf(stderr, "android_dlib: %s: %s\n", where, what);
}

jfieldID ctxField(JNIEnv* env, jobject thiz) {
    return env->GetFieldID(env->GetObjectClass(thiz), "mNativeFaceDetContext", "J");
}

Ctx* getCtx(JNIEnv* env, jobject thiz) {
    jfieldID f = ctxField(env, thiz);
    return f ? reinterpret_cast<Ctx*>(env->GetLongField(thiz, f)) : nullptr;
}

// A method of obj's class, or null with a Java exception pending.
jmethodID method(JNIEnv* env, jobject obj, const char* name, const char* sig) {
    jclass c = env->GetObjectClass(obj);
    jmethodID m = env->GetMethodID(c, name, sig);
    env->DeleteLocalRef(c);
    return m;
}

bool bitmapSize(JNIEnv* env, jobject bmp, int& w, int& h) {
    jmethodID gw = method(env, bmp, "getWidth", "()I");
    jmethodID gh = gw ? method(env, bmp, "getHeight", "()I") : nullptr;
    if (!gh) return false;
    w = env->CallIntMethod(bmp, gw);
    h = env->CallIntMethod(bmp, gh);
    return !env->ExceptionCheck() && w > 0 && h > 0;
}

// The bitmap as a BGR image; empty on failure.
cv::Mat readBitmap(JNIEnv* env, jobject bmp) {
    int w, h;
    if (!bmp || !bitmapSize(env, bmp, w, h)) return cv::Mat();
    jmethodID get = method(env, bmp, "getPixels", "([IIIIIII)V");
    jintArray px = get ? env->NewIntArray(w * h) : nullptr;
    if (!px) return cv::Mat();
    cv::Mat bgra(h, w, CV_8UC4);
    env->CallVoidMethod(bmp, get, px, 0, w, 0, 0, w, h);
    if (!env->ExceptionCheck()) env->GetIntArrayRegion(px, 0, w * h, reinterpret_cast<jint*>(bgra.data));
    env->DeleteLocalRef(px);
    if (env->ExceptionCheck()) return cv::Mat();
    cv::Mat bgr;
    cv::cvtColor(bgra, bgr, cv::COLOR_BGRA2BGR);
    return bgr;
}

// Writes a BGR image into the bitmap (opaque), resized when the sizes differ.
void writeBitmap(JNIEnv* env, jobject bmp, const cv::Mat& bgr) {
    int w, h;
    if (!bmp || bgr.empty() || !bitmapSize(env, bmp, w, h)) return;
    jmethodID set = method(env, bmp, "setPixels", "([IIIIIII)V");
    jintArray px = set ? env->NewIntArray(w * h) : nullptr;
    if (!px) return;
    cv::Mat sized = bgr, bgra;
    if (bgr.cols != w || bgr.rows != h) cv::resize(bgr, sized, cv::Size(w, h), 0, 0, cv::INTER_AREA);
    cv::cvtColor(sized, bgra, cv::COLOR_BGR2BGRA);
    env->SetIntArrayRegion(px, 0, w * h, reinterpret_cast<const jint*>(bgra.data));
    env->CallVoidMethod(bmp, set, px, 0, w, 0, 0, w, h);
    env->DeleteLocalRef(px);
}

// Faces in image pixels, largest first. A small photo is searched again at twice its size,
// since the detector misses faces under ~80 px.
std::vector<Face> findFaces(Ctx* c, const cv::Mat& bgr) {
    cv::Mat gray;
    cv::cvtColor(bgr, gray, cv::COLOR_BGR2GRAY);
    dlib::array2d<unsigned char> img;
    auto toDlib = [&img](const cv::Mat& g) {
        img.set_size(g.rows, g.cols);
        for (int y = 0; y < g.rows; ++y) memcpy(&img[y][0], g.ptr(y), g.cols);
    };
    std::vector<dlib::rect_detection> dets;
    toDlib(gray);
    c->detector(img, dets);
    double scale = 1;
    if (dets.empty() && gray.total() <= 800 * 800) {
        scale = 2;
        cv::resize(gray, gray, cv::Size(), scale, scale, cv::INTER_LINEAR);
        toDlib(gray);
        c->detector(img, dets);
    }
    std::vector<Face> faces;
    for (const auto& d : dets) {
        const dlib::rectangle& r = d.rect;
        Face f{dlib::rectangle(std::lround(r.left() / scale), std::lround(r.top() / scale),
                               std::lround(r.right() / scale), std::lround(r.bottom() / scale)),
               d.detection_confidence, {}};
        if (c->hasPredictor) {
            dlib::full_object_detection s = c->predictor(img, r);
            for (unsigned i = 0; i < s.num_parts(); ++i)
                f.points.emplace_back(cvRound(s.part(i).x() / scale), cvRound(s.part(i).y() / scale));
        }
        faces.push_back(f);
    }
    std::sort(faces.begin(), faces.end(), [](const Face& a, const Face& b) { return a.box.area() > b.box.area(); });
    return faces;
}

// Clears landmarks a..b from the mask: a filled polygon when closed, a thick line when not.
void cut(cv::Mat& mask, const std::vector<cv::Point>& p, int a, int b, bool closed, int thickness) {
    std::vector<cv::Point> part(p.begin() + a, p.begin() + b + 1);
    if (closed) cv::fillPoly(mask, std::vector<std::vector<cv::Point>>{part}, cv::Scalar(0));
    cv::polylines(mask, part, closed, cv::Scalar(0), thickness);
}

// Finds the largest face on img resized to sw x sh and builds the skin mask at img's size.
// Returns the face width in img pixels, 0 without a face.
int buildMask(Ctx* c, const cv::Mat& img, int sw, int sh) {
    c->mask.release();
    c->faceWidth = 0;
    cv::Mat small = img;
    if (sw > 0 && sh > 0 && (sw != img.cols || sh != img.rows))
        cv::resize(img, small, cv::Size(sw, sh), 0, 0, cv::INTER_AREA);
    std::vector<Face> faces = findFaces(c, small);
    if (faces.empty() || faces[0].points.size() != 68) return 0;
    double kx = double(img.cols) / small.cols, ky = double(img.rows) / small.rows;
    std::vector<cv::Point> p;
    for (const cv::Point& q : faces[0].points) p.emplace_back(cvRound(q.x * kx), cvRound(q.y * ky));
    int fw = std::max(1, int(cv::norm(p[16] - p[0])));
    // Outline: the jaw (0-16) and the brows (17-26) raised by a fifth of brow-to-chin, for the forehead.
    cv::Point2d up = cv::Point2d((p[19] + p[24]) / 2 - p[8]) * 0.2;
    std::vector<cv::Point> outline(p.begin(), p.begin() + 17), hull;
    for (int i = 17; i <= 26; ++i) outline.push_back(p[i] + cv::Point(up));
    cv::convexHull(outline, hull);
    cv::Mat m = cv::Mat::zeros(img.size(), CV_8U);
    cv::fillConvexPoly(m, hull, cv::Scalar(255));
    int t = std::max(2, fw / 20);
    cut(m, p, 17, 21, false, 2 * t);  // brows
    cut(m, p, 22, 26, false, 2 * t);
    cut(m, p, 36, 41, true, t);       // eyes
    cut(m, p, 42, 47, true, t);
    cut(m, p, 30, 35, true, t);       // nose tip and nostrils
    cut(m, p, 48, 59, true, t);       // mouth
    cv::erode(m, m, cv::Mat(), cv::Point(-1, -1), std::max(1, fw / 40));
    c->mask = m;
    c->faceWidth = fw;
    return fw;
}

// Inpaints the disc of diameter `size` (the editor's brush) around (x, y).
void inpaintDisc(cv::Mat& img, int x, int y, int size) {
    int r = std::max(1, size / 2), pad = r + 6;
    cv::Rect roi = cv::Rect(x - pad, y - pad, 2 * pad + 1, 2 * pad + 1) & cv::Rect(0, 0, img.cols, img.rows);
    if (roi.empty()) return;
    cv::Mat hole = cv::Mat::zeros(roi.size(), CV_8U), out;
    cv::circle(hole, cv::Point(x - roi.x, y - roi.y), r, cv::Scalar(255), cv::FILLED);
    cv::inpaint(img(roi), hole, out, 5, cv::INPAINT_TELEA);
    out.copyTo(img(roi));
}

// The masked skin smoothed by a bilateral filter, blended through the feathered mask;
// level 0..100 raises the filter's reach, its colour range and the blend.
cv::Mat smoothSkin(const cv::Mat& img, const cv::Mat& mask, int faceWidth, int level) {
    cv::Mat out = img.clone();
    level = std::min(level, 100);
    if (level <= 0 || mask.size() != img.size() || cv::countNonZero(mask) == 0) return out;
    double t = level / 100.0;
    int feather = std::max(2, faceWidth / 25);
    cv::Rect roi = cv::boundingRect(mask);
    roi = cv::Rect(roi.x - 2 * feather, roi.y - 2 * feather, roi.width + 4 * feather, roi.height + 4 * feather)
          & cv::Rect(0, 0, img.cols, img.rows);
    int d = std::min(15, std::max(5, int(faceWidth * (0.015 + 0.03 * t)))) | 1;
    cv::Mat filtered, alpha, beta;
    cv::bilateralFilter(img(roi), filtered, d, 15 + 60 * t, d);
    mask(roi).convertTo(alpha, CV_32F, std::min(1.0, 0.4 + t) / 255.0);
    cv::GaussianBlur(alpha, alpha, cv::Size(), feather);
    cv::subtract(cv::Scalar(1.0), alpha, beta);
    cv::Mat blended;
    cv::blendLinear(filtered, img(roi), alpha, beta, blended);
    blended.copyTo(out(roi));
    return out;
}

// Inpaints small dark or red spots on the masked skin: pixels of the green channel well below
// the median around them, in compact components smaller than a brush lying wholly on the mask
// (so the ends of folds and shadows that leave the mask are kept).
void removeSpots(cv::Mat& img, const cv::Mat& mask, int faceWidth) {
    if (mask.size() != img.size() || cv::countNonZero(mask) == 0) return;
    cv::Rect roi = cv::boundingRect(mask);
    cv::Mat green, median, diff, labels, stats, centroids;
    cv::extractChannel(img(roi), green, 1);
    cv::medianBlur(green, median, std::max(5, faceWidth / 10) | 1);
    cv::subtract(median, green, diff);
    int n = cv::connectedComponentsWithStats(diff > 16, labels, stats, centroids, 8, CV_32S);
    std::vector<int> onSkin(n, 0);
    for (int y = 0; y < roi.height; ++y)
        for (int x = 0; x < roi.width; ++x) onSkin[labels.at<int>(y, x)] += mask.at<uchar>(y + roi.y, x + roi.x) != 0;
    int maxSide = std::max(3, faceWidth / 15);
    std::vector<uchar> keep(n, 0);
    for (int i = 1; i < n; ++i) {
        int w = stats.at<int>(i, cv::CC_STAT_WIDTH), h = stats.at<int>(i, cv::CC_STAT_HEIGHT);
        int area = stats.at<int>(i, cv::CC_STAT_AREA);
        keep[i] = onSkin[i] == area && std::max(w, h) <= maxSide && std::min(w, h) * 3 >= std::max(w, h)
                  && area * 3 >= w * h;
    }
    cv::Mat hole(roi.size(), CV_8U), out;
    for (int y = 0; y < roi.height; ++y)
        for (int x = 0; x < roi.width; ++x) hole.at<uchar>(y, x) = keep[labels.at<int>(y, x)] ? 255 : 0;
    if (cv::countNonZero(hole) == 0) return;
    cv::dilate(hole, hole, cv::Mat(), cv::Point(-1, -1), 2);
    cv::inpaint(img(roi), hole, out, 5, cv::INPAINT_TELEA);
    out.copyTo(img(roi));
}

}  // namespace

#define NATIVE(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_caldalix_dlib_FaceProcessor_##name
#define CATCH(where, value)                                          \
    catch (const std::exception& e) { logError(where, e.what()); return value; } \
    catch (...) { logError(where, "unknown error"); return value; }

NATIVE(jint, jniInitFaceProcessor)(JNIEnv* env, jobject thiz, jstring path) {
    jfieldID field = ctxField(env, thiz);
    if (!field) return -1;
    delete reinterpret_cast<Ctx*>(env->GetLongField(thiz, field));
    env->SetLongField(thiz, field, 0);
    Ctx* c;
    try {
        c = new Ctx();
    } CATCH("init", -1)
    env->SetLongField(thiz, field, reinterpret_cast<jlong>(c));
    const char* p = path ? env->GetStringUTFChars(path, nullptr) : nullptr;
    if (!p) return -2;
    std::string file(p);
    env->ReleaseStringUTFChars(path, p);
    if (file.empty()) return -2;
    try {
        dlib::deserialize(file) >> c->predictor;
        c->hasPredictor = true;
        return 0;
    } CATCH(file.c_str(), -3)
}

NATIVE(jint, jniDeInit)(JNIEnv* env, jobject thiz) {
    jfieldID field = ctxField(env, thiz);
    if (!field) return -1;
    delete reinterpret_cast<Ctx*>(env->GetLongField(thiz, field));
    env->SetLongField(thiz, field, 0);
    return 0;
}

NATIVE(jobjectArray, jniBitmapDetect)(JNIEnv* env, jobject thiz, jobject bitmap) {
    jclass cls = env->FindClass("com/caldalix/dlib/VisionDetRet");
    if (!cls) return nullptr;
    jmethodID init = env->GetMethodID(cls, "<init>", "(Ljava/lang/String;FIIII)V");
    jmethodID add = env->GetMethodID(cls, "addLandmark", "(II)V");
    if (!init || !add) return nullptr;
    Ctx* c = getCtx(env, thiz);
    std::vector<Face> faces;
    try {
        cv::Mat img = readBitmap(env, bitmap);
        if (c && !img.empty()) faces = findFaces(c, img);
    } CATCH("detect", env->NewObjectArray(0, cls, nullptr))
    jobjectArray result = env->NewObjectArray(jsize(faces.size()), cls, nullptr);
    jstring label = env->NewStringUTF("face");
    for (size_t i = 0; result && label && i < faces.size(); ++i) {
        const Face& f = faces[i];
        jobject ret = env->NewObject(cls, init, label, jfloat(f.confidence), jint(f.box.left()),
                                     jint(f.box.top()), jint(f.box.right()), jint(f.box.bottom()));
        if (!ret) return nullptr;
        for (const cv::Point& p : f.points) env->CallVoidMethod(ret, add, p.x, p.y);
        env->SetObjectArrayElement(result, jsize(i), ret);
        env->DeleteLocalRef(ret);
        if (env->ExceptionCheck()) return nullptr;
    }
    return result;
}

NATIVE(jint, setFaceMask)(JNIEnv* env, jobject thiz, jobject image, jobject res, jint smallW, jint smallH,
                          jint w, jint h) {
    Ctx* c = getCtx(env, thiz);
    if (!c) return -1;
    try {
        cv::Mat img = readBitmap(env, image);
        if (img.empty()) return -2;
        if (w > 0 && h > 0 && (w != img.cols || h != img.rows)) cv::resize(img, img, cv::Size(w, h));
        c->original = img;
        c->mask.release();
        c->faceWidth = 0;
        writeBitmap(env, res, img);
        if (!c->hasPredictor) return -3;
        return buildMask(c, img, smallW, smallH);
    } CATCH("setFaceMask", -4)
}

NATIVE(void, applySkinSmoothning)(JNIEnv* env, jobject thiz, jobject image, jobject res, jint level) {
    Ctx* c = getCtx(env, thiz);
    try {
        cv::Mat img = readBitmap(env, image);
        if (img.empty()) return;
        writeBitmap(env, res, c ? smoothSkin(img, c->mask, c->faceWidth, level) : img);
    } CATCH("applySkinSmoothning", )
}

NATIVE(void, removeBlemish)(JNIEnv* env, jobject, jobject image, jobject out, jint x, jint y, jint size) {
    try {
        cv::Mat img = readBitmap(env, image);
        if (img.empty()) return;
        inpaintDisc(img, x, y, size);
        writeBitmap(env, out, img);
    } CATCH("removeBlemish", )
}

NATIVE(void, autoRemoveBlemish)(JNIEnv* env, jobject thiz, jobject image, jobject result) {
    Ctx* c = getCtx(env, thiz);
    try {
        cv::Mat img = readBitmap(env, image);
        if (!c || img.empty()) return;
        if (c->mask.size() != img.size() && c->hasPredictor) {
            // No mask for an image of this size yet: find the face at a size that fits 400x400.
            double s = std::min(1.0, 400.0 / std::max(img.cols, img.rows));
            buildMask(c, img, std::max(1, int(img.cols * s)), std::max(1, int(img.rows * s)));
        }
        removeSpots(img, c->mask, c->faceWidth);
        writeBitmap(env, result, img);
    } CATCH("autoRemoveBlemish", )
}

NATIVE(void, performUndoRedo)(JNIEnv* env, jobject thiz, jobject points, jobject sizes, jobject out,
                              jint level, jboolean smooth) {
    Ctx* c = getCtx(env, thiz);
    if (!c || c->original.empty() || !points || !sizes) return;
    try {
        cv::Mat img = c->original.clone();
        jmethodID size = method(env, points, "size", "()I");
        jmethodID get = size ? method(env, points, "get", "(I)Ljava/lang/Object;") : nullptr;
        if (!get) return;
        jint n = std::min(env->CallIntMethod(points, size), env->CallIntMethod(sizes, size));
        for (jint i = 0; i < n && !env->ExceptionCheck(); ++i) {
            jobject p = env->CallObjectMethod(points, get, i), s = env->CallObjectMethod(sizes, get, i);
            if (!p || !s) break;
            jclass pc = env->GetObjectClass(p);
            jfieldID fx = env->GetFieldID(pc, "x", "I"), fy = fx ? env->GetFieldID(pc, "y", "I") : nullptr;
            jmethodID iv = fy ? method(env, s, "intValue", "()I") : nullptr;
            if (!iv) break;
            inpaintDisc(img, env->GetIntField(p, fx), env->GetIntField(p, fy), env->CallIntMethod(s, iv));
            env->DeleteLocalRef(pc);
            env->DeleteLocalRef(p);
            env->DeleteLocalRef(s);
        }
        if (env->ExceptionCheck()) return;
        if (smooth) img = smoothSkin(img, c->mask, c->faceWidth, level);
        writeBitmap(env, out, img);
    } CATCH("performUndoRedo", )
}
