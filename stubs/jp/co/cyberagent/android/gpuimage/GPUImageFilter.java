package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's filter base class, which renders with OpenGL. Here a filter is a
 * per-pixel operation on CPU floats. This base filter leaves the pixel as it is.
 */
public class GPUImageFilter {

    /**
     * Changes one pixel in place: rgb holds red, green and blue in 0..1 (not clamped).
     */
    public void apply(float[] rgb) {
    }
}
