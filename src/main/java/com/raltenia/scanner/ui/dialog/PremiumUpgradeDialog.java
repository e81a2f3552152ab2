/*
 * Offers three subscription plans and passes the chosen plan's SKU string to
 * OnPlanSelectedListener. Price labels must be set before the dialog is first shown, because
 * onCreate copies them into their views only once; the listener is read at click time. When
 * auto-renew is on, onCreate also hides the plan that matches the stored subscription id. Every
 * tap, on a plan or on cancel, ends with dismiss.
 */
package com.raltenia.scanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.Preferences;

public class PremiumUpgradeDialog extends Dialog implements View.OnClickListener {

  private View oneMonthView;
  private View sixMonthsView;
  private View oneYearView;
  private View cancelView;
  private TextView oneMonthPrice;
  private TextView sixMonthsPrice;
  private TextView oneYearPrice;

  private String oneMonthPriceText;
  private String sixMonthsPriceText;
  private String oneYearPriceText;

  private OnPlanSelectedListener listener;

  public PremiumUpgradeDialog(Context context) {
    super(context, R.style.CustomDialog);
  }

  public void setListener(OnPlanSelectedListener listener) {
    this.listener = listener;
  }

  /**
   * Any of the three may be null or empty; that plan's price view is then left as the layout
   * defines it.
   */
  public void setPrices(String oneMonthPriceText, String sixMonthsPriceText, String oneYearPriceText) {
    this.oneMonthPriceText = oneMonthPriceText;
    this.sixMonthsPriceText = sixMonthsPriceText;
    this.oneYearPriceText = oneYearPriceText;
  }

  @Override
  public void onClick(View v) {
    // Each plan row maps to a fixed SKU string, the same strings onCreate compares with the stored
    // subscription id. The cancel view has no case here, so tapping it only dismisses the dialog.
    switch (v.getId()) {
      case R.id.viewOneMonth:
        if (listener != null) {
          listener.onPlanSelected("premium_for_a_month");
        }
        break;
      case R.id.viewSixMonths:
        if (listener != null) {
          listener.onPlanSelected("premium_for_6_months");
        }
        break;
      case R.id.viewOneYear:
        if (listener != null) {
          listener.onPlanSelected("premium_for_a_year");
        }
        break;
    }
    dismiss();
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_premium_upgrade);
    oneMonthView = findViewById(R.id.viewOneMonth);
    sixMonthsView = findViewById(R.id.viewSixMonths);
    oneYearView = findViewById(R.id.viewOneYear);
    cancelView = findViewById(R.id.tvCancel);
    oneMonthPrice = findViewById(R.id.tvOneMonthPrice);
    sixMonthsPrice = findViewById(R.id.tvSixMonthsPrice);
    oneYearPrice = findViewById(R.id.tvOneYearPrice);

    // A price view is made visible only when its text is non-empty.
    if (!TextUtils.isEmpty(oneMonthPriceText)) {
      oneMonthPrice.setVisibility(View.VISIBLE);
      oneMonthPrice.setText(oneMonthPriceText);
    }

    if (!TextUtils.isEmpty(sixMonthsPriceText)) {
      sixMonthsPrice.setVisibility(View.VISIBLE);
      sixMonthsPrice.setText(sixMonthsPriceText);
    }

    if (!TextUtils.isEmpty(oneYearPriceText)) {
      oneYearPrice.setVisibility(View.VISIBLE);
      oneYearPrice.setText(oneYearPriceText);
    }
    oneMonthView.setOnClickListener(this);
    sixMonthsView.setOnClickListener(this);
    oneYearView.setOnClickListener(this);
    cancelView.setOnClickListener(this);

    // with auto renew enabled, hide the plan that is currently subscribed
    if (Preferences.getInstance().isPremiumAutoRenewEnabled()) {
      // The match on the SKU string is exact; an id that matches none of the three leaves every
      // plan visible.
      String subscribeId = Preferences.getInstance().getPremiumSubscribeId();
      if ("premium_for_a_month".equals(subscribeId)) {
        oneMonthView.setVisibility(View.GONE);
      } else if ("premium_for_6_months".equals(subscribeId)) {
        sixMonthsView.setVisibility(View.GONE);
      } else if ("premium_for_a_year".equals(subscribeId)) {
        oneYearView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * sku is always one of the three literal ids used in onClick.
   */
  public interface OnPlanSelectedListener {
    void onPlanSelected(String sku);
  }
}
