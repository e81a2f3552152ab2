/*
 * Shows a progress spinner with an optional description. It is configured through setMessage and
 * setCompact before the dialog is first shown, because onCreate reads both fields only once, when
 * the dialog is created. Compact mode removes the panel background, hides the text and tints the
 * spinner white.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltenia.scanner.R;

/**
 * App common progress dialog
 */
public class LoadingDialog extends Dialog {
  private String message = null;
  private boolean enabled = true;
  private boolean compact = false;

  public LoadingDialog(Context context) {
    super(context);
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Requested before setContentView, since window features cannot be requested once content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setContentView(R.layout.dialog_progress);
    View lnRootView = findViewById(R.id.lnRootView);
    TextView tvDescription = findViewById(R.id.tvDescription);
    ProgressBar progressBar = findViewById(R.id.progressBar);

    if (compact) {
      lnRootView.setBackgroundColor(Color.TRANSPARENT);
      tvDescription.setVisibility(View.GONE);
      progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    // An empty or null message keeps the layout's default text; in compact mode the text is still
    // set but stays hidden.
    if (!TextUtils.isEmpty(message)) {
      tvDescription.setText(message);
    }
  }
}
