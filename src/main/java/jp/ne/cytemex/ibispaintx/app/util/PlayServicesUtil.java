/*
 * Checks whether Google Play services can be used. When they cannot but the user can fix it, the
 * library's resolution dialog is shown over the given activity.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.diagnostics.DebugLog;

/**
 * Googleプレイ開発者サービスに関するユーティリティクラス
 */
public final class PlayServicesUtil
{
    /**
     * エラーダイアログのリクエストコード
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * 対応するバージョン番号を返す
     *
     * @return バージョン番号
     */
    public static int getSupportedVersion()
    {
        return 2;
    }

    /**
     * Google Play開発者サービスが利用可能かどうかを取得する
     *
     * @param activity アクティビティ。nullを指定可能。
     * @return 利用可能な場合はtrue、それ以外はfalse
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity)
    {
        // Googleプレイ開発者サービスが使用可能かチェックする
        ApplicationUtil.ensureContext();
        // ensureContext runs first so the shared ApplicationUtil.context is populated before it is
        // read. A null context still counts as unavailable.
        Context context = ApplicationUtil.context;
        if (context == null) {
            DebugLog.logWarning("ApplicationUtil", "isAvailableGooglePlayServices: context is null.");
            return false;
        }
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // 使用不可能な場合は、エラーダイアログを表示する
            if (activity != null && availability.isUserResolvableError(resultCode)) {
                // The request code comes back in the activity's result callback. Without an
                // activity, or for errors the user cannot resolve, the method just returns false.
                availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
}
