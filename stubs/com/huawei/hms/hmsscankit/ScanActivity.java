// Stand-in for the phone maker's scan kit (see README): the full-screen scan ScanUtil.startScan opens.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.hms.ml.scan.HmsScan;

/** Answers RESULT_OK with the first code found (extra ScanUtil.RESULT); back cancels. */
public class ScanActivity extends Activity implements OnResultCallback {
    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        remoteView = new RemoteView.Builder()
                .setContext(this)
                .setFormat(getIntent().getIntExtra(ScanUtil.SCAN_TYPES, 0))
                .build();
        remoteView.onCreate(savedInstanceState);
        remoteView.setOnResultCallback(this);
        setContentView(remoteView);
    }

    @Override
    public void onResult(HmsScan[] result) {
        setResult(RESULT_OK, new Intent().putExtra(ScanUtil.RESULT, result[0]));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        remoteView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        remoteView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        remoteView.onDestroy();
        super.onDestroy();
    }
}
