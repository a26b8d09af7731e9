// 画像処理ライブラリ: ImageView の native メソッドの本体 (OpenCV)
// 画像はすべて上下そのまま (upright) で持つ。ペイントは上下反転で渡されるので、-1 の呼び出しで戻す。
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/photo.hpp>

namespace {

// ImageView の処理番号
const int INVERT = 0, FILTER_G = 1, FILTER_B = 2, IMPAINT = 3, CLONING = 4, COPY = 5, GCUT = 7;

cv::Mat image;								// 現在の画像 (BGR)
cv::Mat area;								// 塗られた範囲 (255: 塗り)
int maskX = 0, maskY = 0;					// 貼り付け位置 (上下反転した画像の座標)
float maskAngle = 0.0f, maskScale = 1.0f;

// Bitmap の画素 (ARGB の int) を BGRA の Mat に読む
cv::Mat readBitmap(JNIEnv *env, jobject bmp) {
	jclass cls = env->GetObjectClass(bmp);
	int w = env->CallIntMethod(bmp, env->GetMethodID(cls, "getWidth", "()I"));
	int h = env->CallIntMethod(bmp, env->GetMethodID(cls, "getHeight", "()I"));
	cv::Mat bgra(h, w, CV_8UC4);
	jintArray pixels = env->NewIntArray(w * h);
	env->CallVoidMethod(bmp, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
	env->GetIntArrayRegion(pixels, 0, w * h, (jint *) bgra.data);
	env->DeleteLocalRef(pixels);
	return bgra;
}

void writeBitmap(JNIEnv *env, jobject bmp, const cv::Mat &bgra) {
	jclass cls = env->GetObjectClass(bmp);
	jintArray pixels = env->NewIntArray(bgra.cols * bgra.rows);
	env->SetIntArrayRegion(pixels, 0, bgra.cols * bgra.rows, (const jint *) bgra.data);
	env->CallVoidMethod(bmp, env->GetMethodID(cls, "setPixels", "([IIIIIII)V"), pixels, 0, bgra.cols, 0, 0, bgra.cols, bgra.rows);
	env->DeleteLocalRef(pixels);
}

void setImage(JNIEnv *env, jobject bmp) {
	cv::cvtColor(readBitmap(env, bmp), image, cv::COLOR_BGRA2BGR);
}

// 塗られた範囲から物体を探す (枠の margin 画素は背景)
cv::Mat grabCut(int margin) {
	cv::Mat seed(image.size(), CV_8UC1, cv::Scalar(cv::GC_BGD));
	cv::Rect inner(margin, margin, image.cols - 2 * margin, image.rows - 2 * margin);
	seed(inner).setTo(cv::GC_PR_BGD);
	seed(inner).setTo(cv::GC_PR_FGD, area(inner));
	cv::Mat bgdModel, fgdModel;
	cv::grabCut(image, seed, cv::Rect(), bgdModel, fgdModel, 5, cv::GC_INIT_WITH_MASK);
	return (seed == cv::GC_FGD) | (seed == cv::GC_PR_FGD);
}

// 切り取った画像 (piece) を、回転・拡大して置いた位置の画像になじませる
void cloning(cv::Mat &piece) {
	cv::Mat alpha, mask, src, patch, blended;
	cv::extractChannel(piece, alpha, 3);
	mask = alpha > 0;
	if (cv::countNonZero(mask) == 0) return;
	cv::cvtColor(piece, src, cv::COLOR_BGRA2BGR);

	// piece の座標から画像の座標へ: 中心のまわりに回転・拡大し、置いた位置の中心へ
	float w = piece.cols, h = piece.rows;
	cv::Point2f center(maskX + w * maskScale / 2, image.rows - (maskY + h * maskScale / 2));
	cv::Mat m = cv::getRotationMatrix2D(cv::Point2f(w / 2, h / 2), maskAngle, maskScale);
	m.at<double>(0, 2) += center.x - w / 2;
	m.at<double>(1, 2) += center.y - h / 2;
	cv::warpAffine(image, patch, m, piece.size(), cv::INTER_LINEAR | cv::WARP_INVERSE_MAP, cv::BORDER_REPLICATE);

	cv::Rect roi = cv::boundingRect(mask);
	cv::seamlessClone(src, patch, mask, cv::Point(roi.x + roi.width / 2, roi.y + roi.height / 2), blended, cv::NORMAL_CLONE);
	cv::cvtColor(blended, blended, cv::COLOR_BGR2BGRA);
	cv::insertChannel(alpha, blended, 3);
	blended.copyTo(piece, mask);
}

void callFunction(JNIEnv *env, jobject bmp, int n, int m) {
	cv::Mat bgra = readBitmap(env, bmp);
	cv::Mat out;
	switch (n) {
	case -1:								// ペイント: 上下を戻して範囲にする
		cv::extractChannel(bgra, area, 3);
		cv::flip(area, area, 0);
		area = area > 0;
		return;
	case INVERT:
		cv::bitwise_xor(bgra, cv::Scalar(255, 255, 255, 0), bgra);
		break;
	case FILTER_G:
		cv::cvtColor(bgra, out, cv::COLOR_BGRA2GRAY);
		cv::cvtColor(out, out, cv::COLOR_GRAY2BGRA);
		out.copyTo(bgra, area);
		break;
	case FILTER_B:
		cv::GaussianBlur(bgra, out, cv::Size(0, 0), 5);
		out.copyTo(bgra, area);
		break;
	case IMPAINT:
		cv::cvtColor(bgra, out, cv::COLOR_BGRA2BGR);
		cv::inpaint(out, area, out, 5, cv::INPAINT_TELEA);
		cv::cvtColor(out, out, cv::COLOR_BGR2BGRA);
		out.copyTo(bgra, area);
		break;
	case COPY: {							// 塗った範囲を囲む矩形の画素 (塗り以外は透明)
		cv::Rect box = cv::boundingRect(area);
		cv::Rect from = cv::Rect(box.x, box.y, bgra.cols, bgra.rows) & cv::Rect(0, 0, image.cols, image.rows);
		cv::cvtColor(image(from), out, cv::COLOR_BGR2BGRA);
		bgra.setTo(cv::Scalar::all(0));
		out.copyTo(bgra(cv::Rect(0, 0, from.width, from.height)), area(from));
		break;
	}
	case GCUT:								// 物体の範囲を新しいペイントに
		bgra.setTo(cv::Scalar::all(0));
		bgra.setTo(cv::Scalar(255, 0, 0, 255), grabCut(m));
		break;
	case CLONING:
		cloning(bgra);
		break;
	default:
		return;
	}
	writeBitmap(env, bmp, bgra);
}

}

#define IMAGEVIEW(name) JNICALL Java_com_gmail_snowboylab_photohacker_ImageView_##name

extern "C" {

JNIEXPORT void IMAGEVIEW(CppInit)(JNIEnv *env, jobject, jobject bmp) {
	setImage(env, bmp);
	area.release();
	maskX = maskY = 0;
	maskAngle = 0.0f;
	maskScale = 1.0f;
}

JNIEXPORT void IMAGEVIEW(CppInitMask)(JNIEnv *env, jobject, jobject bmp) {
	setImage(env, bmp);
}

JNIEXPORT void IMAGEVIEW(CppUpdata)(JNIEnv *env, jobject, jobject bmp) {
	setImage(env, bmp);
}

JNIEXPORT void IMAGEVIEW(CppSetMaskXY)(JNIEnv *, jobject, jint xM, jint yM, jfloat th, jfloat s, jint) {
	maskX = xM;
	maskY = yM;
	maskAngle = th;
	maskScale = s;
}

JNIEXPORT void IMAGEVIEW(CppCallFunction)(JNIEnv *env, jobject, jobject bmp, jint n, jint m) {
	try {
		callFunction(env, bmp, n, m);
	} catch (const cv::Exception &e) {
		env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
	}
}

}
