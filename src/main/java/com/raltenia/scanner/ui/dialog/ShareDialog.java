/*
 * Offers two share buttons with labels supplied by the caller and reports the choice as an integer
 * through OnShareTypeListener. The labels must be set before the dialog is first shown, because
 * onCreate applies them only once; the listener is read at click time.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltenia.scanner.R;

public class ShareDialog extends Dialog {

  private TextView sharePdfButton;
  private TextView shareImageButton;
  private String pdfLabel;
  private String imageLabel;
  private OnShareTypeListener listener;

  public ShareDialog(Context context) {
    super(context, R.style.CustomDialog);
  }

  public void setListener(OnShareTypeListener listener) {
    this.listener = listener;
  }

  public void setPdfLabel(String pdfLabel) {
    this.pdfLabel = pdfLabel;
  }

  public void setImageLabel(String imageLabel) {
    this.imageLabel = imageLabel;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_share);
    sharePdfButton = findViewById(R.id.tvSharePdf);
    shareImageButton = findViewById(R.id.tvShareImage);
    sharePdfButton.setText(pdfLabel);
    shareImageButton.setText(imageLabel);
    // The PDF button reports 0 and the image button reports 1; the listener runs before dismiss
    // and is skipped when null.
    sharePdfButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(listener != null) {
          listener.onShareTypeSelected(0);
        }
        dismiss();
      }
    });
    shareImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(listener != null) {
          listener.onShareTypeSelected(1);
        }
        dismiss();
      }
    });
  }

  /**
   * Callers branch on shareType, which the two click handlers set only to 0 or 1.
   */
  public interface OnShareTypeListener {
    void onShareTypeSelected(int shareType);
  }
}
