/*
 * Lets the user pick one of three JPEG quality levels and saves the choice to the shared
 * Preferences singleton as soon as a row is tapped. onCreate sets this dialog as the click
 * listener of the three row views and pre-checks the radio that matches the stored quality.
 * onClick keeps the radios mutually exclusive by hand, writes the new quality and then closes the
 * dialog.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.Preferences;

public class JpegQualityDialog extends Dialog implements View.OnClickListener {
  private View highQualityView;
  private View mediumQualityView;
  private View lowQualityView;
  private RadioButton highQualityRadio;
  private RadioButton mediumQualityRadio;
  private RadioButton lowQualityRadio;

  public JpegQualityDialog(Context context) {
    super(context, R.style.CustomDialog);
  }

  /**
   * The rows map to stored qualities 100, 70 and 50; for example, tapping the mediumQuality row
   * checks only the middle radio and stores 70. Any other view still closes the dialog but writes
   * nothing.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.highQuality:
        highQualityRadio.setChecked(true);
        mediumQualityRadio.setChecked(false);
        lowQualityRadio.setChecked(false);
        Preferences.getInstance().setImageQuality(100);
        break;
      case R.id.mediumQuality:
        highQualityRadio.setChecked(false);
        mediumQualityRadio.setChecked(true);
        lowQualityRadio.setChecked(false);
        Preferences.getInstance().setImageQuality(70);
        break;
      case R.id.lowQuality:
        highQualityRadio.setChecked(false);
        mediumQualityRadio.setChecked(false);
        lowQualityRadio.setChecked(true);
        Preferences.getInstance().setImageQuality(50);
        break;
    }
    dismiss();
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_jpeg_quality_select);
    highQualityView = findViewById(R.id.highQuality);
    mediumQualityView = findViewById(R.id.mediumQuality);
    lowQualityView = findViewById(R.id.lowQuality);
    highQualityRadio = findViewById(R.id.rbHighQuality);
    mediumQualityRadio = findViewById(R.id.rbMediumQuality);
    lowQualityRadio = findViewById(R.id.rbLowQuality);
    highQualityView.setOnClickListener(this);
    mediumQualityView.setOnClickListener(this);
    lowQualityView.setOnClickListener(this);
    // Only the exact values 100, 70 and 50 check a radio; any other stored quality leaves all
    // three unchecked.
    int imageQuality = Preferences.getInstance().getImageQuality();
    if (imageQuality == 100) {
      highQualityRadio.setChecked(true);
    } else if (imageQuality == 70) {
      mediumQualityRadio.setChecked(true);
    } else if (imageQuality == 50) {
      lowQualityRadio.setChecked(true);
    }
  }
}
