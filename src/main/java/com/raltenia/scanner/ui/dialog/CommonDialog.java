/*
 * Builds a titled message dialog around a wrapped Dialog rather than subclassing it, so callers
 * set it up through setters and show it via getDialog(). The constructor inflates the layout and
 * looks up all four views at once, so every setter works even before the dialog is shown. Each
 * configured button dismisses the dialog before it runs the caller's listener.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.raltenia.scanner.R;

public class CommonDialog  {
  private TextView leftButton;
  private TextView rightButton;
  private TextView messageView;
  private TextView titleView;
  private Context context;
  private Dialog dialog;

  public Dialog getDialog() {
    return dialog;
  }

  public CommonDialog(Context context) {
    this.context = context;
    dialog = new Dialog(context, R.style.CustomDialog);
    // The no-title feature has to be requested before setContentView, because window features
    // cannot be changed once content has been added.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setContentView(R.layout.dialog_common);
    titleView = dialog.findViewById(R.id.tvTitle);
    messageView = dialog.findViewById(R.id.tvMessage);
    leftButton = dialog.findViewById(R.id.tvLeft);
    rightButton = dialog.findViewById(R.id.tvRight);
  }

  public void setTitle(String title) {
    // The title appears only after this call; until then its visibility is whatever the layout
    // declares.
    titleView.setText(title);
    titleView.setVisibility(View.VISIBLE);
  }

  public void setCancelable(boolean cancelable) {
    dialog.setCancelable(cancelable);
  }

  public void setMessage(String message) {
    messageView.setText(message);
  }

  public void setLeftButton(String text, final View.OnClickListener listener) {
    leftButton.setText(text);
    leftButton.setVisibility(View.VISIBLE);
    leftButton.setOnClickListener(new View.OnClickListener() {
      // The dialog is dismissed first and the listener runs afterwards; with a null listener the
      // button simply closes the dialog.
      public void onClick(View v) {
        dialog.dismiss();
        if (listener != null) {
          listener.onClick(v);
        }
      }
    });
  }

  public void setRightButton(String text, final View.OnClickListener listener) {
    rightButton.setText(text);
    rightButton.setVisibility(View.VISIBLE);
    rightButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
        if (listener != null) {
          listener.onClick(v);
        }
      }
    });
  }
}
