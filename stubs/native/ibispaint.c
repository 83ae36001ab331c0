/*
 * Stand-in for the native engine library "ibispaint", which is not part of this tree.
 *
 * It draws nothing and keeps no state. When the library is loaded, JNI_OnLoad finds by
 * reflection every native method of the classes listed below and binds it to a function that
 * ignores its arguments and returns the default of its return type (0, false or null).
 * StringResource.getTextNative answers with the key it is given, the same fallback that
 * StringResource.getText takes on an error, and ConfigurationChunk.getDeviceUUIDNative with an
 * empty text (no device id stored yet), which its callers test for; ConfigurationChunk.
 * getNoticeSystemNewsNative answers true, a new user's news setting and the fallback that
 * getNoticeSystemNews takes on an error. Ignoring trailing arguments is safe with the
 * caller-cleans-up calling conventions of Linux x86_64 and aarch64.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* loads this library; its class loader is used to find the classes */
static const char *const ANCHOR = "app/diagnostics/NativeLoader";

/* binary names of the classes that declare native methods; a missing one is skipped */
static const char *const CLASSES[] = {
    "jp.ne.cytemex.ibispaintx.app.art.ArtTool",
    "jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk",
    "jp.ne.cytemex.ibispaintx.app.configuration.RemoteConfiguration",
    "jp.ne.cytemex.ibispaintx.app.glwtk.GlapeActivity",
    "jp.ne.cytemex.ibispaintx.app.glwtk.GlapeView",
    "jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity",
    "jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintGlapeApplication",
    "jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintView",
    "jp.ne.cytemex.ibispaintx.app.glwtk.downloader.Downloader",
    "jp.ne.cytemex.ibispaintx.app.glwtk.downloader.IbisPaintDownloader",
    "jp.ne.cytemex.ibispaintx.app.glwtk.network.NetworkManager",
    "jp.ne.cytemex.ibispaintx.app.jni.AdBannerViewAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.AlertBoxAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.ClipboardManagerAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.DigitalStylusAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.EditTextAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.FontManager",
    "jp.ne.cytemex.ibispaintx.app.jni.HttpRequestHelper",
    "jp.ne.cytemex.ibispaintx.app.jni.MediaManagerAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.NativeInvoker",
    "jp.ne.cytemex.ibispaintx.app.jni.PermissionManager",
    "jp.ne.cytemex.ibispaintx.app.jni.RewardManagerAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.ServiceAccountManagerAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.StringResource",
    "jp.ne.cytemex.ibispaintx.app.jni.TimerAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.WebViewAdapter",
    "jp.ne.cytemex.ibispaintx.app.jni.WebViewAdapter$WebViewAdapterDownloadListener",
    "jp.ne.cytemex.ibispaintx.app.jni.WebViewAdapter$WebViewAdapterWebViewClient",
    "jp.ne.cytemex.ibispaintx.app.jni.ZipFileAdapter",
    "jp.ne.cytemex.ibispaintx.app.network.BrowserTool",
    "jp.ne.cytemex.ibispaintx.app.purchase.PurchaseUtil",
    "jp.ne.cytemex.ibispaintx.app.share.ShareTool",
    "jp.ne.cytemex.ibispaintx.app.uploader.youtube.UploadYouTubeMovieRequest",
    "jp.ne.cytemex.ibispaintx.app.util.SystemUtil",
    "jp.ne.cytemex.ibispaintx.app.jni.PurchaseManagerAdapter",
};

static void    JNICALL stub_void  (JNIEnv *e, jobject o) { (void)e; (void)o; }
static jint    JNICALL stub_int   (JNIEnv *e, jobject o) { (void)e; (void)o; return 0; }
static jlong   JNICALL stub_long  (JNIEnv *e, jobject o) { (void)e; (void)o; return 0; }
static jfloat  JNICALL stub_float (JNIEnv *e, jobject o) { (void)e; (void)o; return 0.0f; }
static jdouble JNICALL stub_double(JNIEnv *e, jobject o) { (void)e; (void)o; return 0.0; }
static jobject JNICALL stub_object(JNIEnv *e, jobject o) { (void)e; (void)o; return NULL; }

/* StringResource.getTextNative(String name, boolean common): the key itself */
static jstring JNICALL text_of_key(JNIEnv *e, jobject o, jstring name, jboolean common) {
    (void)e; (void)o; (void)common;
    return name;
}

static jboolean JNICALL true_value(JNIEnv *e, jobject o) { (void)e; (void)o; return JNI_TRUE; }

/* an empty text */
static jstring JNICALL empty_text(JNIEnv *e, jobject o) {
    (void)o;
    return (*e)->NewStringUTF(e, "");
}

static const struct { const char *cls, *name; void *fn; } SPECIAL[] = {
    { "jp.ne.cytemex.ibispaintx.app.jni.StringResource", "getTextNative", (void *)text_of_key },
    { "jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk", "getDeviceUUIDNative", (void *)empty_text },
    { "jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk", "getNoticeSystemNewsNative", (void *)true_value },
};

static void *stub_for(const char *cls, const char *name, const char *ret) {
    for (size_t i = 0; i < sizeof SPECIAL / sizeof *SPECIAL; i++)
        if (!strcmp(cls, SPECIAL[i].cls) && !strcmp(name, SPECIAL[i].name)) return SPECIAL[i].fn;
    if (!strcmp(ret, "void")) return (void *)stub_void;
    if (!strcmp(ret, "boolean") || !strcmp(ret, "byte") || !strcmp(ret, "char") ||
        !strcmp(ret, "short") || !strcmp(ret, "int")) return (void *)stub_int;
    if (!strcmp(ret, "long")) return (void *)stub_long;
    if (!strcmp(ret, "float")) return (void *)stub_float;
    if (!strcmp(ret, "double")) return (void *)stub_double;
    return (void *)stub_object; /* references and arrays */
}

#define OK (!(*env)->ExceptionCheck(env))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env; (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass cC = (*env)->FindClass(env, "java/lang/Class");
    jclass cM = (*env)->FindClass(env, "java/lang/reflect/Method");
    jclass cT = (*env)->FindClass(env, "java/lang/invoke/MethodType");
    jmethodID getLoader = (*env)->GetMethodID(env, cC, "getClassLoader", "()Ljava/lang/ClassLoader;");
    jmethodID forName = (*env)->GetStaticMethodID(env, cC, "forName",
        "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
    jmethodID declared = (*env)->GetMethodID(env, cC, "getDeclaredMethods", "()[Ljava/lang/reflect/Method;");
    jmethodID clsName = (*env)->GetMethodID(env, cC, "getName", "()Ljava/lang/String;");
    jmethodID mods = (*env)->GetMethodID(env, cM, "getModifiers", "()I");
    jmethodID mName = (*env)->GetMethodID(env, cM, "getName", "()Ljava/lang/String;");
    jmethodID mRet = (*env)->GetMethodID(env, cM, "getReturnType", "()Ljava/lang/Class;");
    jmethodID mPar = (*env)->GetMethodID(env, cM, "getParameterTypes", "()[Ljava/lang/Class;");
    jmethodID mType = (*env)->GetStaticMethodID(env, cT, "methodType",
        "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/invoke/MethodType;");
    jmethodID toDesc = (*env)->GetMethodID(env, cT, "toMethodDescriptorString", "()Ljava/lang/String;");
    if (!OK) return JNI_ERR;
    /* inside JNI_OnLoad FindClass uses the loader of the class that called loadLibrary
       (under Robolectric, the sandbox's class loader) */
    jclass anchor = (*env)->FindClass(env, ANCHOR);
    if (anchor == NULL) { (*env)->ExceptionClear(env); return JNI_VERSION_1_6; }
    jobject loader = (*env)->CallObjectMethod(env, anchor, getLoader);
    if (!OK) return JNI_ERR;

    int classes = 0, methods = 0, failed = 0;
    for (size_t c = 0; c < sizeof CLASSES / sizeof *CLASSES; c++) {
        if ((*env)->PushLocalFrame(env, 64) != JNI_OK) return JNI_ERR;
        jstring jn = (*env)->NewStringUTF(env, CLASSES[c]);
        /* initialize=false: the class's static initializer does not run here */
        jclass k = (jclass)(*env)->CallStaticObjectMethod(env, cC, forName, jn, JNI_FALSE, loader);
        jobjectArray ms = NULL;
        if (OK && k) ms = (jobjectArray)(*env)->CallObjectMethod(env, k, declared);
        if (!OK || !ms) { (*env)->ExceptionClear(env); (*env)->PopLocalFrame(env, NULL); continue; }
        classes++;
        jsize n = (*env)->GetArrayLength(env, ms);
        for (jsize i = 0; i < n; i++) {
            if ((*env)->PushLocalFrame(env, 64) != JNI_OK) break;
            jobject m = (*env)->GetObjectArrayElement(env, ms, i);
            jint md = (*env)->CallIntMethod(env, m, mods);
            if (OK && (md & 0x0100 /* Modifier.NATIVE */)) {
                jstring name = NULL, rn = NULL, desc = NULL; jclass rt = NULL;
                jobjectArray pt = NULL; jobject mt = NULL;
                name = (jstring)(*env)->CallObjectMethod(env, m, mName);
                if (OK) rt = (jclass)(*env)->CallObjectMethod(env, m, mRet);
                if (OK) pt = (jobjectArray)(*env)->CallObjectMethod(env, m, mPar);
                if (OK) rn = (jstring)(*env)->CallObjectMethod(env, rt, clsName);
                if (OK) mt = (*env)->CallStaticObjectMethod(env, cT, mType, rt, pt);
                if (OK) desc = (jstring)(*env)->CallObjectMethod(env, mt, toDesc);
                if (OK) {
                    const char *cn = (*env)->GetStringUTFChars(env, name, NULL);
                    const char *cd = (*env)->GetStringUTFChars(env, desc, NULL);
                    const char *cr = (*env)->GetStringUTFChars(env, rn, NULL);
                    JNINativeMethod nm = { (char *)cn, (char *)cd, stub_for(CLASSES[c], cn, cr) };
                    if ((*env)->RegisterNatives(env, k, &nm, 1) == JNI_OK) methods++;
                    else { failed++; (*env)->ExceptionClear(env); }
                    (*env)->ReleaseStringUTFChars(env, name, cn);
                    (*env)->ReleaseStringUTFChars(env, desc, cd);
                    (*env)->ReleaseStringUTFChars(env, rn, cr);
                } else { failed++; (*env)->ExceptionClear(env); }
            } else (*env)->ExceptionClear(env);
            (*env)->PopLocalFrame(env, NULL);
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    fprintf(stderr, "[libibispaint stand-in] %d classes, %d natives registered, %d failed\n",
            classes, methods, failed);
    return JNI_VERSION_1_6;
}
