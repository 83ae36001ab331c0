package jp.ne.cytemex.ibispaintx.app.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.notification.FcmNotificationManager;

import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;

/**
 * The launcher: starts IbisPaintActivity, handing on the extras of a notification it was opened
 * from, and finishes.
 */
public class MarketAuthenticationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, IbisPaintActivity.class);
        if (FcmNotificationManager.isRemoteNotificationIntent(getIntent())) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
