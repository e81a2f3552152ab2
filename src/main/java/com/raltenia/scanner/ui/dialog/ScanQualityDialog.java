/*
 * Lets the user choose among four scan quality rows and stores the choice in Preferences as a size
 * value, which getSizeAsProcessSpeed reads back. onCreate wires the rows to this dialog and checks
 * the radio for the stored value. onClick unchecks the other radios by hand, writes the new value
 * and closes the dialog. Unlike the other selection dialogs, an unrecognised stored value falls
 * back to the highest row.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.Preferences;

public class ScanQualityDialog extends Dialog implements View.OnClickListener {
  private View highestView;
  private View highView;
  private View mediumView;
  private View lowView;

  private RadioButton highestRadio;
  private RadioButton highRadio;
  private RadioButton mediumRadio;
  private RadioButton lowRadio;

  public ScanQualityDialog(Context context) {
    super(context, R.style.CustomDialog);
  }

  /**
   * Each row stores a value: highestQuality 0, highQuality 4096, mediumQuality 3600 and lowQuality
   * 2560. For example, tapping the lowQuality row stores 2560 and leaves only lowRadio checked.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.highestQuality:
        highestRadio.setChecked(true);
        highRadio.setChecked(false);
        mediumRadio.setChecked(false);
        lowRadio.setChecked(false);
        Preferences.getInstance().setSizeAsProcessSpeed(0);
        break;
      case R.id.highQuality:
        highestRadio.setChecked(false);
        highRadio.setChecked(true);
        mediumRadio.setChecked(false);
        lowRadio.setChecked(false);
        Preferences.getInstance().setSizeAsProcessSpeed(4096);
        break;
      case R.id.mediumQuality:
        highestRadio.setChecked(false);
        highRadio.setChecked(false);
        mediumRadio.setChecked(true);
        lowRadio.setChecked(false);
        Preferences.getInstance().setSizeAsProcessSpeed(3600);
        break;
      case R.id.lowQuality:
        highestRadio.setChecked(false);
        highRadio.setChecked(false);
        mediumRadio.setChecked(false);
        lowRadio.setChecked(true);
        Preferences.getInstance().setSizeAsProcessSpeed(2560);
        break;
    }
    dismiss();
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_scan_quality_select);
    highestView = findViewById(R.id.highestQuality);
    highView = findViewById(R.id.highQuality);
    mediumView = findViewById(R.id.mediumQuality);
    lowView = findViewById(R.id.lowQuality);
    highestRadio = findViewById(R.id.rbHighestQuality);
    highRadio = findViewById(R.id.rbHighQuality);
    mediumRadio = findViewById(R.id.rbMediumQuality);
    lowRadio = findViewById(R.id.rbLowQuality);
    highestView.setOnClickListener(this);
    highView.setOnClickListener(this);
    mediumView.setOnClickListener(this);
    lowView.setOnClickListener(this);
    // 0 has no branch of its own. It falls into the else, as does any value other than 4096, 3600
    // or 2560, and checks highestRadio, so one of the four radios is checked on open whatever is
    // stored.
    int sizeAsProcessSpeed = Preferences.getInstance().getSizeAsProcessSpeed();
    if (sizeAsProcessSpeed == 4096) {
      highRadio.setChecked(true);
    } else if (sizeAsProcessSpeed == 3600) {
      mediumRadio.setChecked(true);
    } else if (sizeAsProcessSpeed == 2560) {
      lowRadio.setChecked(true);
    } else {
      highestRadio.setChecked(true);
    }
  }
}
