// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter, which replaces the TensorFlow
// Lite runtime and the segmentation model (neither can run on the development host). It has only
// the members MainActivity calls and answers like a DeepLab v3 model with the 21 PASCAL VOC
// classes: the input is a float32 buffer [1, size, size, 3] scaled to [-1, 1], the output a
// float32 buffer [1, size, size, 21] of per-class scores. The model file it is given is not read.
// Each pixel is labelled by a plain rule instead: a pixel whose colour differs from the median
// colour of the image border is class 15 (person), every other pixel class 0 (background).
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Interpreter implements AutoCloseable {
    private static final int NUM_CLASSES = 21;
    private static final int PERSON = 15;
    /**
     * Colour distance in the model's [-1, 1] input units above which a pixel counts as foreground.
     * 0.3 is about 38 of 255 levels in one channel, well above JPEG noise.
     */
    private static final float THRESHOLD = 0.3f;

    private ByteBuffer model;

    public Interpreter(ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            throw new IllegalArgumentException("Model ByteBuffer should not be null");
        }
        model = byteBuffer;
    }

    /**
     * Fills output with one-hot class scores for every input pixel. Both buffers are addressed
     * absolutely, in their own byte order, so their positions do not change.
     */
    public void run(Object input, Object output) {
        if (model == null) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        if (!(input instanceof ByteBuffer) || !(output instanceof ByteBuffer)) {
            throw new IllegalArgumentException("Input and output must be ByteBuffers");
        }
        ByteBuffer in = (ByteBuffer) input;
        ByteBuffer out = (ByteBuffer) output;
        int pixels = in.capacity() / 12;
        int size = (int) Math.round(Math.sqrt(pixels));
        if (size * size != pixels || out.capacity() < pixels * NUM_CLASSES * 4) {
            throw new IllegalArgumentException("Expected input [1, n, n, 3] and output [1, n, n, 21] float32");
        }

        // The median of each channel over the border pixels stands for the background colour.
        int borderCount = 4 * size - 4;
        float[][] border = new float[3][borderCount];
        int k = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (y == 0 || x == 0 || y == size - 1 || x == size - 1) {
                    for (int c = 0; c < 3; c++) {
                        border[c][k] = in.getFloat(((y * size + x) * 3 + c) * 4);
                    }
                    k++;
                }
            }
        }
        float[] median = new float[3];
        for (int c = 0; c < 3; c++) {
            Arrays.sort(border[c]);
            median[c] = border[c][borderCount / 2];
        }

        for (int p = 0; p < pixels; p++) {
            float distance = 0;
            for (int c = 0; c < 3; c++) {
                float d = in.getFloat((p * 3 + c) * 4) - median[c];
                distance += d * d;
            }
            int label = distance > THRESHOLD * THRESHOLD ? PERSON : 0;
            for (int c = 0; c < NUM_CLASSES; c++) {
                out.putFloat((p * NUM_CLASSES + c) * 4, c == label ? 1f : 0f);
            }
        }
    }

    @Override
    public void close() {
        model = null;
    }
}
