/*
 * Filters, rotates and adjusts the strength of a cropped page, previews it in a zoomable PhotoView
 * and saves it as a scan item. setDocument supplies the crop and starts a background render
 * through the pipeline fields, and each user action rebuilds only from the stage it changes. Zoom
 * and pan are saved from the PhotoView before each render and put back afterwards. On confirm the
 * image is rendered again, written to a file and inserted into ItemStore, with a new parent
 * document when needed. onCreateView must run before setDocument, because it fetches preferences,
 * the store and the views that resetState and the render tasks use.
 */
package com.raltenia.scanner.ui.processing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenia.scanner.R;
import com.raltenia.scanner.data.ItemStore;
import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.files.DebugLog;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.files.Preferences;
import com.raltenia.scanner.imageprocessing.DocumentScanProcessor;
import com.raltenia.scanner.ui.BaseActivity;
import com.raltenia.scanner.ui.dialog.LoadingDialog;
import com.raltenia.scanner.ui.dialog.RenameDialog;
import com.github.chrisbanes.photoview.PhotoView;

public class EffectFragment extends Fragment implements View.OnClickListener {
    private PhotoView effectView;
    /**
     * Pipeline: original (the crop) -> filtered -> rotated (by rotation) -> processed
     * (level applied, shown). Each step rebuilds only from the one before it.
     */
    private Bitmap original, filtered, rotated, processed;
    private ImageView magicButton, originalButton, grayscaleButton, bwButton;
    private ImageView backButton, rotateLeftButton, rotateRightButton, checkButton;
    private ImageView level1Button, level2Button, level3Button, level4Button, level5Button;
    private TextView documentName;
    private ScanItem document;
    private Preferences preferences;
    private ItemStore db;
    /**
     * filter indexes cache, so only 0 to 3 may be rendered. rotation stays in 0, 90, 180 or 270
     * because onClick reduces it modulo 360.
     */
    private int filter = -1, rotation = 0;
    private View topBar;
    /**
     * One slot per filter index. Entries are bitmaps filtered from the current original, so
     * setDocument empties the array whenever the original changes.
     */
    private Bitmap[] cache = new Bitmap[4];
    private RenameDialog renameDialog;
    private LoadingDialog progressDialog;
    /**
     * Holds the PhotoView supplementary matrix between saveZoom and refreshPreview, so the zoom
     * and pan survive a new bitmap.
     */
    private Matrix matrix = new Matrix();
    /**
     * Ranges from 1 to 5, and 3 is neutral: contrast scale 1, and for the black-and-white filter
     * the rotated image is returned unchanged.
     */
    private int level = 3;


    /**
     * Builds today's date into new_doc_body and asks the store for a unique name, with id 0 when
     * there is no document. Documents whose type is not 0 get an empty name, which matches
     * resetState hiding the top bar for them.
     */
    private void loadDefaultName() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String date = ImageUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
                String defaultName = getString(R.string.new_doc_body, date);
                long id = 0;
                if (document != null) {
                    if (document.getType() != 0) {
                        return "";
                    } else {
                        id = document.id;
                    }
                }
                return db.uniqueName(id, 1, defaultName);
            }

            @Override
            protected void onPostExecute(String name) {
                super.onPostExecute(name);
                // A failure to set the text is printed and ignored, so a late result cannot crash
                // the fragment.
                try {
                    documentName.setText(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setFilter(int filter) {
        // Choosing the filter already shown does nothing; any other choice is saved as the last
        // mode and rendered again.
        if (this.filter != filter) {
            this.filter = filter;
            updateFilterButtons();
            applyFilter(true);
        }
    }

    private void applyFilter(final boolean showProgress) {
        // Each filter change starts again at the neutral level 3, and the level buttons are
        // redrawn to match before the render.
        level = 3;
        updateLevelButtons();
        // This task uses execute(), so it runs on the serial executor, while the rotation and save
        // tasks use the thread pool.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                saveZoom();
                if (showProgress) {
                    ((BaseActivity) getActivity()).showProgress(true, getString(R.string.applying));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // A cache hit skips only the filter stage. Rotation and level are always
                // recomputed, because only the filtered stage is cached.
                if (cache[filter] != null) {
                    filtered = cache[filter];
                } else {
                    filtered = DocumentScanProcessor.applyFilterByType(original, filter);
                    cache[filter] = filtered;
                }
                rotated = rotatedBitmap();
                processed = renderEffect();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                effectView.setImageBitmap(processed);
                refreshPreview();
                if (showProgress) {
                    ((BaseActivity) getActivity()).hideProgress();
                }
            }
        }.execute();
    }

    private void updateFilterButtons() {
        // Persisting here means the next resetState opens with this filter. All four icons are
        // cleared first, so a value outside 0 to 3 leaves none selected.
        preferences.setLastModeEffect(filter);
        magicButton.setImageResource(R.drawable.magic_wand_deselect);
        originalButton.setImageResource(R.drawable.original_deselect);
        grayscaleButton.setImageResource(R.drawable.grayscale_deselect);
        bwButton.setImageResource(R.drawable.bw_deselect);
        switch (filter) {
            case 0:
                magicButton.setImageResource(R.drawable.magic_wand);
                break;
            case 1:
                originalButton.setImageResource(R.drawable.original);
                break;
            case 2:
                grayscaleButton.setImageResource(R.drawable.grayscale);
                break;
            case 3:
                bwButton.setImageResource(R.drawable.bw);
                break;
        }
    }

    private void resetState() {
        rotation = 0;
        effectView.setImageBitmap(null);
        // The default is 1, the original filter, when no last mode was stored. The level is not
        // reset here, since applyFilter does that.
        filter = preferences.getLastModeEffect(1);

        // The name bar shows for a new scan and for type-0 documents. Other types hide it, and
        // loadDefaultName and the rename click give them no name.
        if (document == null || (document != null && document.getType() == 0)) {
            topBar.setVisibility(View.VISIBLE);
        } else {
            topBar.setVisibility(View.GONE);
        }

        updateFilterButtons();
    }

    /**
     * Only the last stage is rebuilt, from the current rotated bitmap, so the filter and rotation
     * are not recomputed for a level change.
     */
    private void applyLevel() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                saveZoom();
                ((BaseActivity) getActivity()).showProgress(true, getString(R.string.applying));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                processed = renderEffect();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ((BaseActivity) getActivity()).hideProgress();
                effectView.setImageBitmap(processed);
                refreshPreview();
            }
        }.execute();
    }

    private void refreshPreview() {
        effectView.setSuppMatrix(matrix);
    }

    private void updateLevelButtons() {
        // setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
        // setBackgroundDrawable for the same clearing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            level1Button.setBackground(null);
            level2Button.setBackground(null);
            level3Button.setBackground(null);
            level4Button.setBackground(null);
            level5Button.setBackground(null);
        } else {
            level1Button.setBackgroundDrawable(null);
            level2Button.setBackgroundDrawable(null);
            level3Button.setBackgroundDrawable(null);
            level4Button.setBackgroundDrawable(null);
            level5Button.setBackgroundDrawable(null);
        }

        switch (level) {
            case 1:
                level1Button.setBackgroundResource(R.drawable.ic_level_selected_bg);
                break;
            case 2:
                level2Button.setBackgroundResource(R.drawable.ic_level_selected_bg);
                break;
            case 3:
                level3Button.setBackgroundResource(R.drawable.ic_level_selected_bg);
                break;
            case 4:
                level4Button.setBackgroundResource(R.drawable.ic_level_selected_bg);
                break;
            case 5:
                level5Button.setBackgroundResource(R.drawable.ic_level_selected_bg);
                break;
        }
    }

    /**
     * onClick has already updated rotation. The rotated and processed stages are rebuilt from
     * filtered, and the filter cache stays valid.
     */
    private void applyRotation() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                saveZoom();
                ((BaseActivity) getActivity()).showProgress(true, getString(R.string.applying));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                rotated = rotatedBitmap();
                processed = renderEffect();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                effectView.setImageBitmap(processed);
                refreshPreview();
                ((BaseActivity) getActivity()).hideProgress();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The black-and-white filter (3) uses morphology: for example, level 5 erodes with sampling 3,
     * level 2 dilates with 2, and level 3 returns rotated itself, so processed and rotated are the
     * same bitmap. Other filters get contrast: level 4 applies scale 2. Both neutral paths pause
     * 200 ms before returning.
     */
    private Bitmap renderEffect() {
        if (filter == 3) {
            if (level == 3) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return rotated;
            } else if (level > 3) {
                return DocumentScanProcessor.erodeBitmap(rotated, levelSampling());
            } else {
                return DocumentScanProcessor.dilateBitmap(rotated, levelSampling());
            }
        } else {
            if (levelScale() == 1) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return DocumentScanProcessor.applyContrast(rotated, levelScale());
        }
    }

    /**
     * Each step doubles the scale: levels 1 to 5 give 0.25, 0.5, 1, 2 and 4, and level 3 falls
     * through to the initial 1.
     */
    private float levelScale() {
        float result = 1;
        switch (level) {
            case 1:
                result = 0.25f;
                break;
            case 2:
                result = 0.50f;
                break;
            case 4:
                result = 2f;
                break;
            case 5:
                result = 4f;
                break;
        }
        return result;
    }

    /**
     * Levels 1 and 5 keep 3, levels 2 and 4 give 2, and any other value, 3 included, gives -1.
     * renderEffect never asks at level 3, because it returns before this call.
     */
    private int levelSampling() {
        int result = 3;
        switch (level) {
            case 1:
            case 5:
                break;
            case 2:
                result = 2;
                break;
            case 4:
                result = 2;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    private void saveZoom() {
        effectView.getSuppMatrix(matrix);
    }

    /**
     * Always rotates filtered by the absolute angle, not the last result. Four right turns bring
     * back the unrotated image without resampling it four times.
     */
    private Bitmap rotatedBitmap() {
        // This local matrix hides the zoom field, so rotating never disturbs the saved zoom.
        // Example: one left turn sets rotation to 270, and filtered is turned 270 degrees in a
        // single transform.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return ImageUtils.transformBitmap(filtered, matrix);
    }

    public void setDocument(ScanItem document, Bitmap origin) {
        // onCreateView named it before the document was known, so only another document is named
        // again; a name typed in for this one stays.
        boolean named = this.document == document;
        this.document = document;
        this.original = origin;
        resetState();
        if (!named) {
            loadDefaultName();
        }
        // Without this, a cached bitmap from the previous crop would be shown for a filter already
        // visited.
        for (int i = 0; i < cache.length; i++) {
            cache[i] = null;
        }
        // The whole pipeline is rebuilt from the new original, starting at level 3 with the filter
        // restored by resetState.
        applyFilter(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.magicView:
                setFilter(0);
                break;
            case R.id.originalView:
                setFilter(1);
                break;
            case R.id.bwView:
                setFilter(3);
                break;
            case R.id.grayscaleView:
                setFilter(2);
                break;
            case R.id.ivBack:
                getActivity().onBackPressed();
                break;
            case R.id.ivRotateLeft:
                // Adding 270 is a left turn that never goes negative: from 0 it gives 270, from 90
                // it gives 0.
                rotation = (rotation + 270) % 360;
                applyRotation();
                break;
            case R.id.ivRotateRight:
                rotation = (rotation + 90) % 360;
                applyRotation();
                break;
            case R.id.ivCheck: {
                // The name is read here on the main thread, before the task starts, because views
                // are not touched from doInBackground.
                final String name = documentName.getText().toString().trim();
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // A new loading dialog is created only if none is showing, so a second tap
                        // does not stack dialogs.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = new LoadingDialog(getContext());
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        long now = System.currentTimeMillis();
                        String timestamp = ImageUtils.formatTimestamp(now);
                        // The saved file is rendered again from filtered with rotation and the
                        // level, by the same rule as the preview. It is not taken from processed.
                        rotated = rotatedBitmap();
                        String filePath = ImageUtils.saveBitmapToFiles(timestamp, renderEffect());
                        // When the file cannot be written, nothing is inserted and onPostExecute
                        // shows save_error while the user stays on the page.
                        if (filePath == null) {
                            return false;
                        }
                        ScanItem image = new ScanItem(2);
                        // Adding to a type-1 document only files the image under it. Otherwise a
                        // new type-1 item is inserted first, named from the name bar, with this
                        // image as its cover and a child count of 1. It sits under the current
                        // document if there is one, and the id insertItem returns becomes the
                        // image's parent.
                        if (document != null && document.getType() == 1) {
                            image.parentId = document.id;
                        } else {
                            ScanItem item = new ScanItem(1);
                            if (document != null) {
                                item.parentId = document.id;
                            }
                            item.childCount = 1;
                            item.dateCreated = now;
                            item.dateModified = now;
                            item.imageUri = filePath;
                            item.name = name;
                            image.parentId = db.insertItem(item);
                        }
                        image.dateCreated = now;
                        image.dateModified = now;
                        image.imageUri = filePath;
                        db.insertItem(image);
                        // The camera cache is cleared only after both inserts succeed.
                        ImageUtils.clearCameraCache();
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (aBoolean) {
                            Toast.makeText(getContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                            // RESULT_OK tells the calling activity that a new item exists.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            break;
            case R.id.tvDocumentName:
                // For a document whose type is not 0, this break leaves the switch and no dialog
                // opens. Otherwise the dialog gets the document id (0 for a new scan), 1 and the
                // current name, and writes the chosen name back to the name bar.
                if (renameDialog == null || !renameDialog.isShowing()) {
                    long id = 0;
                    if (document != null) {
                        if (document.getType() != 0) {
                            break;
                        } else {
                            id = document.id;
                        }
                    }
                    renameDialog = new RenameDialog(getContext());
                    renameDialog.setDocumentInfo(id, 1, documentName.getText().toString());
                    renameDialog.setListener(new RenameDialog.OnNameSelectedListener() {
                        @Override
                        public void onNameSelected(String name) {
                            documentName.setText(name);
                        }
                    });
                    renameDialog.show();
                }
                break;
            case R.id.actionLevel1:
                level = 1;
                // The highlight is redrawn before the background render, so the buttons react at
                // once.
                updateLevelButtons();
                applyLevel();
                break;
            case R.id.actionLevel2:
                level = 2;
                updateLevelButtons();
                applyLevel();
                break;
            case R.id.actionLevel3:
                level = 3;
                updateLevelButtons();
                applyLevel();
                break;
            case R.id.actionLevel4:
                level = 4;
                updateLevelButtons();
                applyLevel();
                break;
            case R.id.actionLevel5:
                level = 5;
                updateLevelButtons();
                applyLevel();
                break;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_effect, null);
        // db is set before loadDefaultName, whose background task reads it. preferences is set at
        // the end, but nothing here uses it until setDocument.
        db = ItemStore.getInstance();
        topBar = view.findViewById(R.id.lnTop);
        documentName = view.findViewById(R.id.tvDocumentName);
        documentName.setText("");
        loadDefaultName();
        documentName.setOnClickListener(this);
        effectView = view.findViewById(R.id.ivEffect);
        // A maximum scale of 20 leaves room to zoom far into a document page.
        effectView.setMaximumScale(20.0f);
        magicButton = view.findViewById(R.id.magicView);
        originalButton = view.findViewById(R.id.originalView);
        grayscaleButton = view.findViewById(R.id.grayscaleView);
        bwButton = view.findViewById(R.id.bwView);
        backButton = view.findViewById(R.id.ivBack);
        rotateLeftButton = view.findViewById(R.id.ivRotateLeft);
        rotateRightButton = view.findViewById(R.id.ivRotateRight);
        checkButton = view.findViewById(R.id.ivCheck);
        level1Button = view.findViewById(R.id.actionLevel1);
        level2Button = view.findViewById(R.id.actionLevel2);
        level3Button = view.findViewById(R.id.actionLevel3);
        level4Button = view.findViewById(R.id.actionLevel4);
        level5Button = view.findViewById(R.id.actionLevel5);
        backButton.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        magicButton.setOnClickListener(this);
        originalButton.setOnClickListener(this);
        grayscaleButton.setOnClickListener(this);
        bwButton.setOnClickListener(this);
        level1Button.setOnClickListener(this);
        level2Button.setOnClickListener(this);
        level3Button.setOnClickListener(this);
        level4Button.setOnClickListener(this);
        level5Button.setOnClickListener(this);
        preferences = Preferences.getInstance();
        return view;
    }
}
