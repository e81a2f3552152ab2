/*
 * Stores and reads app settings in one private SharedPreferences file through a lazily created
 * singleton. Each setting has a setter that writes one key and applies it at once, and a getter
 * that returns a fixed default when the key is absent. Other classes read these values: PdfCreator
 * takes its page size from getPdfPageSize. The interstitial counter methods work as a group:
 * increment on each event, check with shouldShowInterstitialAd, and reset after showing.
 */
package com.raltenia.scanner.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.raltenia.scanner.ScannerApplication;

public class Preferences {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    private static Preferences instance;

    private Preferences() {
    }

    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    {
        // The instance initializer runs before the private constructor body. The first getInstance
        // call therefore needs ScannerApplication.getInstance() to already return a Context.
        context = ScannerApplication.getInstance();
        prefs = context.getSharedPreferences("kingscanner_pref",
                Context.MODE_PRIVATE);
        // One editor is kept and shared by every setter rather than created per call. Each setter
        // calls apply right after its put, so no change waits on another setter.
        editor = prefs.edit();
    }

    public void setImageQuality(int qualityPercentage) {
        editor.putInt("pref_image_quality", qualityPercentage);
        // apply updates the in-memory values at once and writes to disk in the background. A
        // getter called right after the setter already sees the new value.
        editor.apply();
    }

    public int getImageQuality() {
        return prefs.getInt("pref_image_quality", 50);
    }


    public void setNewAppPackage(String pkg) {
        editor.putString("pref_new_app_package", pkg);
        editor.apply();
    }

    public String getNewAppPackage() {
        return prefs.getString("pref_new_app_package", null);
    }


    public void setLastModeEffect(int effectId) {
        editor.putInt("pref_last_mode_effect", effectId);
        editor.apply();
    }

    public int getLastModeEffect(int defaultEffectId) {
        return prefs.getInt("pref_last_mode_effect", defaultEffectId);
    }

    public void setViewByGridMode(boolean enabled) {
        editor.putBoolean("pref_view_by_grid_mode", enabled);
        editor.apply();
    }

    public boolean isViewByGridMode() {
        return prefs.getBoolean("pref_view_by_grid_mode", true);
    }

    public void setSizeAsProcessSpeed(int sizeAsProcessSpeed) {
        editor.putInt("pref_size_as_process_speed", sizeAsProcessSpeed);
        editor.apply();
    }

    public int getSizeAsProcessSpeed() {
        // Returns whatever int was stored, or 3600 when nothing was stored. No range is enforced
        // here.
        return prefs.getInt("pref_size_as_process_speed", 3600);
    }

    public void setSortBy(String sortBy) {
        editor.putString("pref_sort_by", sortBy);
        editor.apply();
    }

    public String getSortBy() {
        // Returned as a plain string with no check. A caller gets "date_modified DESC" until
        // setSortBy stores something else.
        return prefs.getString("pref_sort_by", "date_modified DESC");
    }

    public void setPremiumSubscribeId(String id) {
        editor.putString("pref_premium_user_subscribe_id", id);
        editor.apply();
    }

    public String getPremiumSubscribeId() {
        return prefs.getString("pref_premium_user_subscribe_id", null);
    }

    public void setPremiumAutoRenewEnabled(boolean renewEnabled) {
        editor.putBoolean("pref_premium_user_subscribe_auto_renew_enabled", renewEnabled);
        editor.apply();
    }

    public boolean isPremiumAutoRenewEnabled() {
        return prefs.getBoolean("pref_premium_user_subscribe_auto_renew_enabled", false);
    }

    public void setPdfPageSize(int id) {
        editor.putInt("pref_pdf_page_size", id);
        editor.apply();
    }

    public int getPdfPageSize() {
        // The default 1 is the value PdfCreator maps to A4.
        return prefs.getInt("pref_pdf_page_size", 1);
    }

    public void setGoogleApiConnected(boolean isConnected) {
        editor.putBoolean("pref_google_api_connected", isConnected);
        editor.apply();
    }

    public boolean isGoogleApiConnected() {
        return prefs.getBoolean("pref_google_api_connected", false);
    }

    public void setGoogleDriveFolderId(String id) {
        editor.putString("pref_google_drive_folder_id", id);
        editor.apply();
    }

    public String getGoogleDriveFolderId() {
        return prefs.getString("pref_google_drive_folder_id", null);
    }

    public void setBoxApiConnected(boolean isConnected) {
        editor.putBoolean("pref_box_api_connected", isConnected);
        editor.apply();
    }

    public boolean isBoxApiConnected() {
        return prefs.getBoolean("pref_box_api_connected", false);
    }

    public void setBoxFolderId(String id) {
        editor.putString("pref_box_folder_id", id);
        editor.apply();
    }

    public String getBoxFolderId() {
        return prefs.getString("pref_box_folder_id", null);
    }

    public boolean shouldShowInterstitialAd() {
        int count = prefs.getInt("pref_ads_interstial_count", 0);
        // Both conditions must hold. For example, after five incrementInterstitialAdCount calls
        // the count is 5 and this returns true, but only while the stored subscribe id is null or
        // empty.
        return count >= 5 && TextUtils.isEmpty(getPremiumSubscribeId());
    }

    public void incrementInterstitialAdCount() {
        int count = prefs.getInt("pref_ads_interstial_count", 0);
        // This is a read followed by a separate write. It reads the current value and stores one
        // more, so the count grows by one for each call.
        editor.putInt("pref_ads_interstial_count", count + 1);
        editor.apply();
    }

    public void resetInterstitialAdCount() {
        editor.putInt("pref_ads_interstial_count", 0);
        editor.apply();
    }

}
