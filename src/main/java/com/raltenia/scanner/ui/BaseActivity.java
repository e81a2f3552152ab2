/*
 * Base activity that gives subclasses a short toast helper, one shared loading dialog, portrait
 * locking and instant screen changes. showProgress and showLoading build a new LoadingDialog only
 * when none is showing, and hideProgress dismisses the one held. Orientation is fixed to portrait
 * at creation when the portrait_only resource flag is true. Both startActivity and onDestroy pass
 * zero animations to overridePendingTransition, so screens switch without a transition.
 */
package com.raltenia.scanner.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.DebugLog;
import com.raltenia.scanner.ui.dialog.LoadingDialog;

public class BaseActivity extends AppCompatActivity {

    /**
     * The single dialog used by both show methods and hideProgress; it is replaced by a new
     * instance whenever a show call finds nothing showing.
     */
    private LoadingDialog progressDialog;

    public void showToast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showProgress(boolean cancel, String message) {
        try {
            // When a dialog is already up, the new message and cancel flag are ignored; the call
            // only logs and keeps the old dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                DebugLog.debug("isShowing");
            } else {
                progressDialog = new LoadingDialog(this);
                progressDialog.setCancelable(cancel);
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        } catch (Exception e) {
            // Failures while building or showing the dialog are printed and swallowed, so callers
            // never see them.
            e.printStackTrace();
        }
    }

    public void showLoading(boolean cancel) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new LoadingDialog(this);
                progressDialog.setCancelable(cancel);
                // Unlike showProgress, this sets compact mode and no message.
                progressDialog.setCompact(true);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Does nothing when no dialog was shown or it was already dismissed.
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(0, 0);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
