/*
 * Shows the stored scan quality, PDF page size and JPEG quality preferences, and lets the user
 * change each one through its own dialog. Tapping a row opens the matching dialog unless one is
 * already showing. The activity registers itself as each dialog's dismiss listener, so
 * refreshSummaries rereads all three values from Preferences after any dialog closes. This class
 * only reads Preferences and never writes them, so the labels show whatever value is stored after
 * the dialog is dismissed.
 */
package com.raltenia.scanner.ui.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.files.Preferences;
import com.raltenia.scanner.ui.BaseActivity;
import com.raltenia.scanner.ui.dialog.JpegQualityDialog;
import com.raltenia.scanner.ui.dialog.PdfSizeDialog;
import com.raltenia.scanner.ui.dialog.ScanQualityDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class SettingsActivity extends BaseActivity implements DialogInterface.OnDismissListener, View.OnClickListener {

    private View scanQualityView, pdfSizeView, jpegQualityView;
    private TextView scanQualityText, pdfSizeText, jpegQualityText;
    private Dialog scanQualityDialog, pdfSizeDialog, jpegQualityDialog;

    /**
     * Maps each stored value to a label. Scan quality falls back to the highest label for any
     * value other than the three listed. An unlisted PDF size or JPEG quality leaves that
     * TextView's text unchanged.
     */
    private void refreshSummaries() {

        int scanQuality = Preferences.getInstance().getSizeAsProcessSpeed();

        // For example, a stored 3600 shows the medium label, while 5000 would show the highest
        // label.
        if (scanQuality == 4096) {
            scanQualityText.setText(getString(R.string.high));
        } else if (scanQuality == 3600) {
            scanQualityText.setText(getString(R.string.medium));
        } else if (scanQuality == 2560) {
            scanQualityText.setText(getString(R.string.low));
        } else {
            scanQualityText.setText(getString(R.string.highest));
        }

        int pdfSize = Preferences.getInstance().getPdfPageSize();

        if (pdfSize == 0) {
            pdfSizeText.setText(getString(R.string.pdf_size_a3));
        } else if (pdfSize == 1) {
            pdfSizeText.setText(getString(R.string.pdf_size_a4));
        } else if (pdfSize == 2) {
            pdfSizeText.setText(getString(R.string.pdf_size_a5));
        } else if (pdfSize == 3) {
            pdfSizeText.setText(getString(R.string.pdf_size_postcard));
        } else if (pdfSize == 4) {
            pdfSizeText.setText(getString(R.string.pdf_size_legal));
        } else if (pdfSize == 5) {
            pdfSizeText.setText(getString(R.string.pdf_size_letter));
        }

        int jpegQuality = Preferences.getInstance().getImageQuality();

        if (jpegQuality == 100) {
            jpegQualityText.setText(getString(R.string.high));
        } else if (jpegQuality == 70) {
            jpegQualityText.setText(getString(R.string.medium));
        } else if (jpegQuality == 50) {
            jpegQualityText.setText(getString(R.string.low));
        }
    }

    @Override
    public void onClick(View v) {
        // Each case creates its dialog again only when none exists or the previous one is no
        // longer showing, so repeated taps cannot stack two copies.
        switch (v.getId()) {
            case R.id.scanQualitySetting:
                if (scanQualityDialog == null || !scanQualityDialog.isShowing()) {
                    scanQualityDialog = new ScanQualityDialog(SettingsActivity.this);
                    // Dismissal routes back to onDismiss, which refreshes all three summaries.
                    scanQualityDialog.setOnDismissListener(this);
                    scanQualityDialog.show();
                }
                break;
            case R.id.pdfSizeSetting:
                if (pdfSizeDialog == null || !pdfSizeDialog.isShowing()) {
                    pdfSizeDialog = new PdfSizeDialog(this);
                    pdfSizeDialog.setOnDismissListener(this);
                    pdfSizeDialog.show();
                }
                break;
            case R.id.jpegQualitySetting:
                if (jpegQualityDialog == null || !jpegQualityDialog.isShowing()) {
                    jpegQualityDialog = new JpegQualityDialog(this);
                    jpegQualityDialog.setOnDismissListener(this);
                    jpegQualityDialog.show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // When ImageUtils.hasToken() returns true, the ad view is hidden and no ad is requested;
        // otherwise it is shown and loaded.
        NativeExpressAdView nativeExpressAdView = findViewById(R.id.adView);
        if (ImageUtils.hasToken()) {
            nativeExpressAdView.setVisibility(View.GONE);
        } else {
            nativeExpressAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            nativeExpressAdView.loadAd(adRequest);
        }

        Toolbar topToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);
        // getSupportActionBar() relies on the toolbar installed by setSupportActionBar on the line
        // above.
        getSupportActionBar().setTitle(getString(R.string.action_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        scanQualityView = findViewById(R.id.scanQualitySetting);
        pdfSizeView = findViewById(R.id.pdfSizeSetting);
        jpegQualityView = findViewById(R.id.jpegQualitySetting);

        scanQualityText = findViewById(R.id.tvCurrentQuality);
        pdfSizeText = findViewById(R.id.tvCurrentPdfSize);
        jpegQualityText = findViewById(R.id.tvCurrentJpegQuality);

        scanQualityView.setOnClickListener(this);
        pdfSizeView.setOnClickListener(this);
        jpegQualityView.setOnClickListener(this);

        // The summaries are filled once at start; after that only onDismiss refreshes them.
        refreshSummaries();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        refreshSummaries();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superResult = false;
        int id = item.getItemId();

        // The Up arrow closes the activity directly; any other item falls through to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
            superResult = true;
        }

        return superResult || super.onOptionsItemSelected(item);
    }
}
