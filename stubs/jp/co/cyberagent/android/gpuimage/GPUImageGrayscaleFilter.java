package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's grayscale filter: the luminance 0.2125 R + 0.7154 G + 0.0721 B goes
 * into all three channels.
 */
public class GPUImageGrayscaleFilter extends GPUImageFilter {

    @Override
    public void apply(float[] rgb) {
        float luminance = 0.2125f * rgb[0] + 0.7154f * rgb[1] + 0.0721f * rgb[2];
        rgb[0] = luminance;
        rgb[1] = luminance;
        rgb[2] = luminance;
    }
}
