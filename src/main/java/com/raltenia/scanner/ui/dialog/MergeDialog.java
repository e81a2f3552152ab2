/*
 * Presents a keep-old or delete-old choice and reports the answer through OnMergeChoiceListener.
 * Both buttons are wired in onCreate; each calls the listener, if one is set, with true for
 * keep-old and false for delete-old, then dismisses the dialog.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltenia.scanner.R;

public class MergeDialog extends Dialog {

  private TextView keepOldButton;
  private TextView deleteOldButton;

  private OnMergeChoiceListener listener;

  public MergeDialog(Context context) {
    super(context, R.style.CustomDialog);
  }

  public void setListener(OnMergeChoiceListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_merge);
    keepOldButton = findViewById(R.id.tvMergeKeepOld);
    deleteOldButton = findViewById(R.id.tvMergeDeleteOld);

    keepOldButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener runs before dismiss, and with a null listener the button just closes the
        // dialog.
        if(listener != null) {
          listener.onMergeChoice(true);
        }
        dismiss();
      }
    });

    deleteOldButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(listener != null) {
          listener.onMergeChoice(false);
        }
        dismiss();
      }
    });
  }

  /**
   * Implemented by the caller; keepOld is true only when the keep-old button was tapped.
   */
  public interface OnMergeChoiceListener {
    void onMergeChoice(boolean keepOld);
  }
}
