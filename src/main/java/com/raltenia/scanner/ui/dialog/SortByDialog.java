/*
 * Lets the user pick one of five sort orders, stores the choice as a string in Preferences, and
 * notifies OnSortChangedListener only when the order actually changed. onCreate reads the current
 * order once into initialSortOrder, wires the five rows to this dialog and checks the matching
 * radio. onClick writes the new order first, then reads it back and compares it with that snapshot
 * before closing.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.Preferences;

public class SortByDialog extends Dialog implements View.OnClickListener {
  private View dateModifiedDescView;
  private View dateModifiedAscView;
  private View dateCreatedDescView;
  private View dateCreatedAscView;
  private View nameAscView;
  private RadioButton dateModifiedDescRadio;
  private RadioButton dateModifiedAscRadio;
  private RadioButton dateCreatedDescRadio;
  private RadioButton dateCreatedAscRadio;
  private RadioButton nameAscRadio;
  private Preferences settings;
  private OnSortChangedListener listener;
  /**
   * Snapshot of the stored order, taken in onCreate. A Dialog runs onCreate only on its first
   * show, so reusing the same instance later compares against the order from that first show, not
   * the order current when the dialog reopens.
   */
  private String initialSortOrder;

  public SortByDialog(Context context) {
    super(context, R.style.CustomDialog);
  }

  public void setListener(OnSortChangedListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View v) {
    // Rows sortBy1 to sortBy5 store "date_modified DESC", "date_modified ASC", "date_created
    // DESC", "date_created ASC" and "name ASC". onCreate matches the same strings, so the two
    // lists must stay in step.
    switch (v.getId()) {
      case R.id.sortBy1:
        settings.setSortBy("date_modified DESC");
        dateModifiedDescRadio.setChecked(true);
        dateModifiedAscRadio.setChecked(false);
        dateCreatedDescRadio.setChecked(false);
        dateCreatedAscRadio.setChecked(false);
        nameAscRadio.setChecked(false);
        break;
      case R.id.sortBy2:
        settings.setSortBy("date_modified ASC");
        dateModifiedDescRadio.setChecked(false);
        dateModifiedAscRadio.setChecked(true);
        dateCreatedDescRadio.setChecked(false);
        dateCreatedAscRadio.setChecked(false);
        nameAscRadio.setChecked(false);
        break;
      case R.id.sortBy3:
        settings.setSortBy("date_created DESC");
        dateModifiedDescRadio.setChecked(false);
        dateModifiedAscRadio.setChecked(false);
        dateCreatedDescRadio.setChecked(true);
        dateCreatedAscRadio.setChecked(false);
        nameAscRadio.setChecked(false);
        break;
      case R.id.sortBy4:
        settings.setSortBy("date_created ASC");
        dateModifiedDescRadio.setChecked(false);
        dateModifiedAscRadio.setChecked(false);
        dateCreatedDescRadio.setChecked(false);
        dateCreatedAscRadio.setChecked(true);
        nameAscRadio.setChecked(false);
        break;
      case R.id.sortBy5:
        settings.setSortBy("name ASC");
        dateModifiedDescRadio.setChecked(false);
        dateModifiedAscRadio.setChecked(false);
        dateCreatedDescRadio.setChecked(false);
        dateCreatedAscRadio.setChecked(false);
        nameAscRadio.setChecked(true);
        break;
    }
    // The order is read back after the write. Choosing the row that is already selected, say "name
    // ASC" when that was stored, produces no callback; choosing a different row calls
    // onSortChanged once.
    if (listener != null) {
      String sort = settings.getSortBy();
      if (!initialSortOrder.equals(sort)) {
        listener.onSortChanged();
      }
    }
    dismiss();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_sort_by);
    // settings is fetched here rather than in the constructor, so onClick relies on onCreate
    // having run, which happens before any row can be tapped.
    settings = Preferences.getInstance();
    initialSortOrder = settings.getSortBy();
    dateModifiedDescView = findViewById(R.id.sortBy1);
    dateModifiedAscView = findViewById(R.id.sortBy2);
    dateCreatedDescView = findViewById(R.id.sortBy3);
    dateCreatedAscView = findViewById(R.id.sortBy4);
    nameAscView = findViewById(R.id.sortBy5);
    dateModifiedDescRadio = findViewById(R.id.radio1);
    dateModifiedAscRadio = findViewById(R.id.radio2);
    dateCreatedDescRadio = findViewById(R.id.radio3);
    dateCreatedAscRadio = findViewById(R.id.radio4);
    nameAscRadio = findViewById(R.id.radio5);

    dateModifiedDescView.setOnClickListener(this);
    dateModifiedAscView.setOnClickListener(this);
    dateCreatedDescView.setOnClickListener(this);
    dateCreatedAscView.setOnClickListener(this);
    nameAscView.setOnClickListener(this);
    // A stored order that matches none of the five strings leaves every radio unchecked.
    if ("date_modified DESC".equals(initialSortOrder)) {
      dateModifiedDescRadio.setChecked(true);
    } else if ("date_modified ASC".equals(initialSortOrder)) {
      dateModifiedAscRadio.setChecked(true);
    } else if ("date_created DESC".equals(initialSortOrder)) {
      dateCreatedDescRadio.setChecked(true);
    } else if ("date_created ASC".equals(initialSortOrder)) {
      dateCreatedAscRadio.setChecked(true);
    } else if ("name ASC".equals(initialSortOrder)) {
      nameAscRadio.setChecked(true);
    }
  }

  public interface OnSortChangedListener {
    void onSortChanged();
  }
}
