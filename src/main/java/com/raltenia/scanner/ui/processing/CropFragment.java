/*
 * Lets the user set a four-corner crop on a loaded image, rotate it in quarter turns and confirm
 * the crop. loadImage decodes the file and detects document corners off the main thread, then
 * hands both to the CropView. Rotation rewrites the shared bitmap field in the background and
 * passes the same matrix to the CropView so its frame turns with the image. A valid quad is
 * cropped and passed to the hosting ProcessingActivity through onCropped. onCreateView must run
 * before loadImage or any button press, because every path uses cropView.
 */
package com.raltenia.scanner.ui.processing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.DebugLog;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.imageprocessing.CropView;
import com.raltenia.scanner.imageprocessing.DocumentScanProcessor;
import com.raltenia.scanner.ui.BaseActivity;
import com.raltenia.scanner.ui.dialog.CommonDialog;

import org.opencv.core.Point;

public class CropFragment extends Fragment implements View.OnClickListener {

    private CropView cropView;
    private Bitmap bitmap;
    /**
     * Starts true, so the first tap on the frame button turns it false and calls
     * resetToFullBounds; the next tap turns it true again and calls resetPoints.
     */
    private boolean fullscreen = true;
    private ImageView backButton, rotateLeftButton, rotateRightButton, cropFrameButton, checkButton;

    /**
     * The one matrix does two jobs: it transforms the bitmap in the background, and afterwards the
     * CropView gets it to map its frame. The host activity must be a BaseActivity for the progress
     * calls.
     */
    private void rotateImage(final float degrees) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseActivity) getActivity()).showProgress(false, null);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The field is overwritten, so later rotations and the crop start from the rotated
                // image, not the file.
                bitmap = ImageUtils.transformBitmap(bitmap, matrix);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ((BaseActivity) getActivity()).hideProgress();
                // The flag is true only for a right turn: 90/90f gives 1, while the left turn
                // 270/90f gives 3.
                cropView.applyMatrix(bitmap, matrix, degrees/90f == 1f);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ProcessingActivity calls this when back is pressed on the crop step, just before it
     * finishes.
     */
    public void resetCrop() {
        cropView.clear();
    }

    public void loadImage(final String imagePath) {
        new AsyncTask<Void, Void, Point[]>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseActivity) getActivity()).showProgress(false, null);
            }

            @Override
            protected Point[] doInBackground(Void... voids) {
                bitmap = ImageUtils.loadScaledBitmap(imagePath);
                // When the file cannot be decoded, detection is skipped and null is returned.
                // onPostExecute decides by checking bitmap, not points.
                return bitmap == null ? null : DocumentScanProcessor.detectDocumentCorners(bitmap);
            }

            @Override
            protected void onPostExecute(Point[] points) {
                super.onPostExecute(points);
                ((BaseActivity) getActivity()).hideProgress();
                if (bitmap == null) {
                    Toast.makeText(getContext(), getString(R.string.can_not_read_files), Toast.LENGTH_SHORT).show();
                    // An unreadable image ends the whole activity, because the effect step has
                    // nothing to work on.
                    getActivity().finish();
                } else {
                    cropView.setImageAndPoints(bitmap, points);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        final CommonDialog dialog = new CommonDialog(getActivity());
        switch (v.getId()) {
            case R.id.ivBack:
                getActivity().onBackPressed();
                break;
            case R.id.ivRotateLeft:
                rotateImage(270);
                break;
            case R.id.ivRotateRight:
                rotateImage(90);
                break;
            case R.id.ivCheck:
                // An invalid quad shows a notice with only an OK button that cannot be cancelled,
                // and the user stays on this page to adjust the corners.
                if (!cropView.isValidQuad()) {
                    dialog.setTitle(getString(R.string.notice));
                    dialog.setCancelable(false);
                    dialog.setMessage(getString(R.string.can_not_crop_image));
                    dialog.setRightButton(getString(R.string.ok), null);
                    dialog.getDialog().show();
                } else {
                    // The listener forwards the crop to ProcessingActivity.onCropped, which
                    // switches to the effect page, so the host must be a ProcessingActivity.
                    cropView.cropImage(new CropView.OnCropListener() {
                        @Override
                        public void onCropped(Bitmap cropped) {
                            DebugLog.debug("onCropped " + cropped.getWidth() + " " + cropped.getHeight());
                            ((ProcessingActivity) getActivity()).onCropped(cropped);
                        }
                    });
                }
                break;
            case R.id.ivCropFrame:
                fullscreen = !fullscreen;
                if (fullscreen) {
                    cropView.resetPoints();
                    cropFrameButton.setImageResource(R.drawable.ic_fullscreen_white_24px);
                } else {
                    cropView.resetToFullBounds();
                    cropFrameButton.setImageResource(R.drawable.ic_fullscreen_exit_white_24px);
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_crop, null);
        // All five buttons share this fragment as listener, and onClick tells them apart by view
        // id, so these ids must match the cases there.
        cropView = view.findViewById(R.id.cropView);
        backButton = view.findViewById(R.id.ivBack);
        rotateLeftButton = view.findViewById(R.id.ivRotateLeft);
        rotateRightButton = view.findViewById(R.id.ivRotateRight);
        cropFrameButton = view.findViewById(R.id.ivCropFrame);
        checkButton = view.findViewById(R.id.ivCheck);
        backButton.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        cropFrameButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        return view;
    }
}
