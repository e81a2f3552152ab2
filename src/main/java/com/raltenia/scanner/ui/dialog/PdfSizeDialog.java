/*
 * Lets the user choose one of six page-size rows and saves the choice to the Preferences singleton
 * as an index from 0 to 5. onCreate sets this dialog as each row view's click listener and checks
 * the radio for the stored index. onClick unchecks the other five radios by hand, writes the new
 * index and closes the dialog. Both methods must use the same index order, because the stored
 * integer is the only link between a row and its radio.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.Preferences;

public class PdfSizeDialog extends Dialog implements View.OnClickListener {
  private View a3View;
  private View a4View;
  private View a5View;
  private View postcardView;
  private View legalView;
  private View letterView;
  private RadioButton a3Radio;
  private RadioButton a4Radio;
  private RadioButton a5Radio;
  private RadioButton postcardRadio;
  private RadioButton legalRadio;
  private RadioButton letterRadio;

  public PdfSizeDialog(Context context) {
    super(context, R.style.CustomDialog);
  }

  /**
   * Both this switch and onCreate use the same index mapping: a3 is 0, a4 is 1, a5 is 2, postcard
   * is 3, legal is 4 and letter is 5. For example, tapping the legal row leaves only legalRadio
   * checked and stores 4.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.a3:
        a3Radio.setChecked(true);
        a4Radio.setChecked(false);
        a5Radio.setChecked(false);
        postcardRadio.setChecked(false);
        legalRadio.setChecked(false);
        letterRadio.setChecked(false);
        Preferences.getInstance().setPdfPageSize(0);
        break;
      case R.id.a4:
        a3Radio.setChecked(false);
        a4Radio.setChecked(true);
        a5Radio.setChecked(false);
        postcardRadio.setChecked(false);
        legalRadio.setChecked(false);
        letterRadio.setChecked(false);
        Preferences.getInstance().setPdfPageSize(1);
        break;
      case R.id.a5:
        a3Radio.setChecked(false);
        a4Radio.setChecked(false);
        a5Radio.setChecked(true);
        postcardRadio.setChecked(false);
        legalRadio.setChecked(false);
        letterRadio.setChecked(false);
        Preferences.getInstance().setPdfPageSize(2);
        break;
      case R.id.postcard:
        a3Radio.setChecked(false);
        a4Radio.setChecked(false);
        a5Radio.setChecked(false);
        postcardRadio.setChecked(true);
        legalRadio.setChecked(false);
        letterRadio.setChecked(false);
        Preferences.getInstance().setPdfPageSize(3);
        break;
      case R.id.legal:
        a3Radio.setChecked(false);
        a4Radio.setChecked(false);
        a5Radio.setChecked(false);
        postcardRadio.setChecked(false);
        legalRadio.setChecked(true);
        letterRadio.setChecked(false);
        Preferences.getInstance().setPdfPageSize(4);
        break;
      case R.id.letter:
        a3Radio.setChecked(false);
        a4Radio.setChecked(false);
        a5Radio.setChecked(false);
        postcardRadio.setChecked(false);
        legalRadio.setChecked(false);
        letterRadio.setChecked(true);
        Preferences.getInstance().setPdfPageSize(5);
        break;
    }
    // Every click closes the dialog, including a click from a view the switch does not match,
    // which writes nothing.
    dismiss();
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_pdf_size_select);
    a3View = findViewById(R.id.a3);
    a4View = findViewById(R.id.a4);
    a5View = findViewById(R.id.a5);
    postcardView = findViewById(R.id.postcard);
    legalView = findViewById(R.id.legal);
    letterView = findViewById(R.id.letter);
    // The radio buttons are looked up apart from their rows because onClick sets each one's
    // checked state directly.
    a3Radio = findViewById(R.id.rbA3);
    a4Radio = findViewById(R.id.rbA4);
    a5Radio = findViewById(R.id.rbA5);
    postcardRadio = findViewById(R.id.rbPostcard);
    legalRadio = findViewById(R.id.rbLegal);
    letterRadio = findViewById(R.id.rbLetter);
    a3View.setOnClickListener(this);
    a4View.setOnClickListener(this);
    a5View.setOnClickListener(this);
    postcardView.setOnClickListener(this);
    legalView.setOnClickListener(this);
    letterView.setOnClickListener(this);
    // If the stored index is outside 0 to 5, all six radios stay unchecked; there is no fallback
    // to a default.
    int pdfPageSize = Preferences.getInstance().getPdfPageSize();
    if(pdfPageSize == 0) {
      a3Radio.setChecked(true);
    } else if(pdfPageSize == 1) {
      a4Radio.setChecked(true);
    } else if(pdfPageSize == 2) {
      a5Radio.setChecked(true);
    } else if(pdfPageSize == 3) {
      postcardRadio.setChecked(true);
    } else if(pdfPageSize == 4) {
      legalRadio.setChecked(true);
    } else if(pdfPageSize == 5) {
      letterRadio.setChecked(true);
    }
  }
}
