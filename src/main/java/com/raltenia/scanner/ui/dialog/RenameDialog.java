/*
 * Collects a document name and checks it before handing it to OnNameSelectedListener. The title
 * and initial name are read once in onCreate, so they must be set before the dialog is first
 * shown; the listener, document info and name list are read when confirm is tapped. On confirm, a
 * trimmed, non-empty name that is in the list is accepted at once. Any other name is looked up in
 * ItemStore on a background thread and accepted only if the lookup says it is not taken.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenia.scanner.R;
import com.raltenia.scanner.data.ItemStore;

import java.util.ArrayList;
import java.util.List;

public class RenameDialog extends Dialog {

  private long documentId;
  private String initialName = "";
  private int sourceType;
  private EditText nameInput;
  private TextView leftButton;
  private TextView rightButton;
  private TextView titleView;
  private String title = "";
  /**
   * The dialog keeps its own copy of the caller's names, so later changes to the caller's list do
   * not change which names skip the store check.
   */
  private List<String> existingNames = new ArrayList<>();
  private OnNameSelectedListener listener;

  public RenameDialog(Context context) {
    super(context, R.style.CustomDialog);
  }

  public void setDocumentInfo(long documentId, int sourceType, String documentName) {
    this.documentId = documentId;
    this.sourceType = sourceType;
    this.initialName = documentName;
  }

  public void setListener(OnNameSelectedListener listener) {
    this.listener = listener;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Replaces the whole list; passing null leaves it empty, so every name goes through the store
   * check.
   */
  public void setExistingNames(List<String> existingNames) {
    this.existingNames.clear();
    if (existingNames != null) {
      this.existingNames.addAll(existingNames);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_document_name);
    titleView = findViewById(R.id.tvTitle);
    leftButton = findViewById(R.id.tvLeft);
    rightButton = findViewById(R.id.tvRight);
    nameInput = findViewById(R.id.edtName);
    nameInput.setText("");
    nameInput.append(initialName);
    if (!TextUtils.isEmpty(title)) {
      titleView.setText(title);
    }
    // Focus and the soft keyboard are requested in a posted runnable, so they run after the
    // current pass, once the input is attached to the dialog window.
    nameInput.post(new Runnable() {
      public void run() {
        nameInput.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
      }
    });
    leftButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismiss();
      }
    });

    rightButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Surrounding whitespace is trimmed, so "  " counts as empty; it shows a toast and the
        // dialog stays open.
        final String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
          Toast.makeText(getContext(), getContext().getString(R.string.document_name_can_not_be_empty), Toast.LENGTH_SHORT).show();
          return;
        }

        // check name duplicates
        if (existingNames.contains(name)) {
          // name exists in existingNames list
          // allow it directly
          if (listener != null) {
            listener.onNameSelected(name);
          }
          dismiss();
        } else {
          // name is not in the list
          // ask the store whether it is already taken
          new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
              // The store lookup runs off the main thread, and documentId and sourceType are
              // passed along with the name.
              return ItemStore.getInstance().nameExists(documentId, sourceType, name);
            }

            @Override
            protected void onPostExecute(Boolean exists) {
              super.onPostExecute(exists);
              // onPostExecute runs on the main thread. A taken name shows a toast and keeps the
              // dialog open for another try. A free name is accepted only if the dialog is still
              // showing, so a result that arrives after the user closed the dialog is dropped.
              if (exists) {
                // name is already taken
                Toast.makeText(getContext(), getContext().getString(R.string.can_not_use_name), Toast.LENGTH_SHORT).show();
              } else if (isShowing()) {
                // name is free, use it
                if (listener != null) {
                  listener.onNameSelected(name);
                }
                dismiss();
              }
            }
          }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
    });
  }

  public interface OnNameSelectedListener {
    void onNameSelected(String name);
  }
}
