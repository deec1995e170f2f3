/*
 * Decodes the first audio track of a media file into raw PCM, which is then treated as 16-bit,
 * using Android's MediaExtractor and MediaCodec between a start and an end presentation time.
 * extractPCM selects the track and runs the decode loop. The loop writes each decoded chunk both
 * to sound.pcm in the app's external files folder and to an in-memory stream. It then passes the
 * in-memory bytes, with the decoder's byte order, channel count and sample rate, to resample,
 * which converts them to 48000 Hz stereo. A null result means the file had no audio track or more
 * than two channels.
 */
package com.drabelia.aigreenscreen;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PCMExtractor {
    private static final String TAG = PCMExtractor.class.getSimpleName();
    /**
     * When true, extra format and buffer-state messages are logged; many Log.d calls in this class
     * run regardless of this flag.
     */
    private static final boolean VERBOSE = true;

    /**
     * True when the track's MIME type starts with "audio/", as "audio/mp4a-latm" does, and false
     * for video or other tracks.
     */
    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("audio/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);

    }

    /**
     * Selects the first audio track it finds. It doesn't select multiple tracks.
     */
    private int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
        // Tracks are checked in index order, so the lowest-numbered audio track is used; -1
        // signals a file without audio and leaves no track selected.
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (VERBOSE) {
                Log.d(TAG, "format for track " + index + " is "
                        + getMimeTypeFor(extractor.getTrackFormat(index)));
            }
            if (isAudioFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index);
                Log.d(TAG, "audiotrack found: " + index);
                return index;
            }
        }
        return -1;
    }


    /**
     * Times are in microseconds. Decoding starts at the sync sample at or before firstSamplePTSUs
     * and stops feeding input at the first sample whose time reaches lastSamplePTSus, so the
     * output can begin slightly before the requested start. Returns null without decoding when no
     * audio track exists; otherwise returns the result of resample.
     */
    public ByteBuffer extractPCM(Activity activity, String filename, long firstSamplePTSUs, long lastSamplePTSus) throws Throwable {
        Log.d(TAG, "PCMEXTRACTOR started with file: " + filename);
        Log.d(TAG, "Setting output mediaformat");
        Log.d(TAG, "Creating output file stream");
        // The file name is fixed, so each call overwrites the previous sound.pcm.
        String outputfile = activity.getExternalFilesDir(null) + "/sound.pcm";
        OutputStream outstream = new FileOutputStream(outputfile);  // File
        ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();

        // The duration is read only for logging; the decode loop does not depend on it and runs
        // even when it is null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filename);
        String duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();
        if (duration != null) {
            if (VERBOSE) {
                Log.d(TAG, "METADATA_KEY_DURATION: " + duration);
                long millisecs = Long.parseLong(duration);
                Log.d(TAG, "Duration: " + millisecs + ", in seconds: " + ((float) millisecs / 1000.f));
            }
        }

        Log.d(TAG, "Creating mediaextractor");
        MediaExtractor audioExtractor = new MediaExtractor();
        audioExtractor.setDataSource(filename);

        Log.d(TAG, "Figuring out input format");
        int trackIndex = getAndSelectAudioTrackIndex(audioExtractor);

        // The file stream and the extractor opened so far are released before returning null.
        if (trackIndex == -1) {
            outstream.close();
            audioExtractor.release();
            return null;    // no audiotracks in file, NULL
        }

        MediaFormat inputFormat = audioExtractor.getTrackFormat(trackIndex);
        String mime = inputFormat.getString(MediaFormat.KEY_MIME);

        Log.d(TAG, "Creating decoder");
        MediaCodec decoder = MediaCodec.createDecoderByType(mime);
        // Configured with no output surface and no crypto, so decoded audio comes back as bytes in
        // the codec's output buffers.
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();

        ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();

        Log.d(TAG, "Starting decoding");

        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
        // Each dequeue call waits at most this long, so the loop keeps cycling instead of blocking
        // when the codec has no free or filled buffer.
        long timeoutUs = 10000L;    // 10 ms wait time

        audioExtractor.seekTo(firstSamplePTSUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);   // Starts from the sync point at or before the trim point

        ByteOrder bo = null;

        // The loop ends only on the decoder's output end-of-stream flag. Input end-of-stream is
        // tracked separately, so the codec can still drain frames it has buffered after input
        // stops.
        boolean sawOutputEOS = false;
        boolean sawInputEOS = false;
        int counter = 0;
        while (!sawOutputEOS) {
            counter++;
            Log.d(TAG, "Counter = " + counter);
            if (!sawInputEOS) {
                int inputBufIndex = decoder.dequeueInputBuffer(timeoutUs);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    int sampleSize =
                            audioExtractor.readSampleData(dstBuf, 0 /* offset */);
                    long presentationTimeUs = 0;
                    // readSampleData returns a negative size at the end of the track; an empty
                    // buffer flagged end-of-stream is then queued.
                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = audioExtractor.getSampleTime();
                        // A sample at or past the end time is not queued. The end of stream is
                        // queued in its place, so the decoder still gives out what it holds.
                        if (presentationTimeUs >= lastSamplePTSus) {
                            sawInputEOS = true;
                            sampleSize = 0;
                        }
                    }
                    decoder.queueInputBuffer(
                            inputBufIndex,
                            0 /* offset */,
                            sampleSize,
                            presentationTimeUs,
                            sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    // Once end-of-stream is queued nothing more is read, so the extractor is no
                    // longer advanced.
                    if (!sawInputEOS)
                        audioExtractor.advance();
                } else {
                    Log.d(TAG, "inputBufIndex " + inputBufIndex);
                }
            }


            int res = decoder.dequeueOutputBuffer(outBuffInfo, timeoutUs);
            if (res >= 0) {
                Log.d(TAG, "decoding: deqOutputBuffer >=0, counter=" + counter);
                int outputBufIndex = res;
                int outBufSize = outBuffInfo.size;

                ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                // The byte order of the codec's output buffers is recorded here and later handed
                // to resample, which reads the samples with it.
                bo = codecOutputBuffers[outputBufIndex].order();    // ByteOrder
                // Exactly outBuffInfo.size bytes are copied; a zero-size buffer writes nothing to
                // either stream.
                byte[] chunk = new byte[outBuffInfo.size];
                buf.get(chunk); // Read the buffer all at once
                buf.clear(); // Reset the buffer before the codec reuses it
                if (chunk.length > 0) {
                    outstream.write(chunk);     // Write to file
                    outputByteStream.write(chunk);
                }
                // The buffer goes back to the codec without rendering; buffers that are not
                // released stop the codec from producing further output.
                decoder.releaseOutputBuffer(outputBufIndex, false);
                if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "saw output EOS.");
                    sawOutputEOS = true;
                }
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The cached array is refreshed so that later output indices refer to valid
                // buffers.
                codecOutputBuffers = decoder.getOutputBuffers();
                if (VERBOSE) Log.d(TAG, "output buffers have changed.");
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format replaces inputFormat, so the channel count and sample rate
                // passed to resample describe the decoded data rather than the container track.
                inputFormat = decoder.getOutputFormat(); //new format we can use to resample
                if (VERBOSE) Log.d(TAG, "output format has changed to " + inputFormat);
            } else {
                // Any other negative code, such as the try-again value after a timeout, is only
                // logged and the loop continues.
                if (VERBOSE) Log.d(TAG, "dequeueOutputBuffer returned " + res);
            }
        }
        if (VERBOSE) Log.d(TAG, "stopping...");



        // Codec and extractor are released before the output streams are finished.
        decoder.stop();
        decoder.release();
        audioExtractor.release();

        outstream.flush();
        outstream.close();
        // All decoded bytes stay in memory and are copied once more by toByteArray before being
        // wrapped for resample, so memory use grows with the clip length.
        outputByteStream.flush();

        // OUTPUT FORMAT
        ByteBuffer resampledAudio = resample(ByteBuffer.wrap(outputByteStream.toByteArray()), bo,
                inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));

        Log.d(TAG, "PCMEXTRACTOR DONE");
        return resampledAudio;
    }


    /**
     * Resamples 16-bit PCM to 48000 Hz stereo; mono input is copied to both channels.
     * Resample factor is inputSampleRate / outputSampleRate.
     * Returns null for more than two input channels.
     */
    ByteBuffer resample(ByteBuffer inputBuffer, ByteOrder byteOrder, int inputChannels, int inputSampleRate) {
        final int outputSampleRate = 48000;
        Log.d(TAG, "Inputchannels " + inputChannels);
        if (inputChannels > 2) {
            Log.d(TAG, "More than 2 channels of audio, returning NULL");
            return null;
        }
        Log.d(TAG, "RESAMPLING..");
        // Setting the order on the wrapped buffer makes every getShort below decode samples with
        // the decoder's byte order.
        inputBuffer.order(byteOrder);  // byte order of the decoder output

        // One input frame holds two bytes per channel: 2 for mono and 4 for stereo.
        final int inputSampleSizeinBytes = inputChannels * 2;
        // Trailing bytes that do not fill a whole frame are ignored.
        final int numInputSamples = inputBuffer.capacity() / inputSampleSizeinBytes;

        Log.d(TAG, "inputSampleSizeinBytes " + inputSampleSizeinBytes);
        Log.d(TAG, "numInputSamples " + numInputSamples);
        Log.d(TAG, "inputSampleRate " + inputSampleRate);

        // For 44100 Hz input the factor is 44100/48000 = 0.91875; for 48000 Hz it is 1 and frames
        // are copied one to one.
        final float resampleFactor = ((float) inputSampleRate / outputSampleRate);
        final int outputSampleSizeinBytes = 4;
        // The output frame count is (48000 / input rate) times the input frames, truncated, at 4
        // bytes per stereo frame. For example, 44100 frames at 44100 Hz give 48000 frames, or
        // 192000 bytes.
        final ByteBuffer outputBuffer = ByteBuffer.allocate((int)(((float)outputSampleRate/inputSampleRate)*numInputSamples) * outputSampleSizeinBytes);
        outputBuffer.order(byteOrder);
        final int numOutputSamples = outputBuffer.capacity() / outputSampleSizeinBytes;

        Log.d(TAG, "outputSampleRate " + outputSampleRate);
        Log.d(TAG, "resampleFactor " + resampleFactor);
        Log.d(TAG, "outputSampleSizeinBytes " + outputSampleSizeinBytes);
        Log.d(TAG, "numOutputSamples " + numOutputSamples);
        Log.d(TAG, "byteOrder " + byteOrder);
        int counter = 0;
        for (counter = 0; counter < numOutputSamples; counter++) {
            // Each output frame takes the nearest earlier input frame with no interpolation.
            // Output frame 10 at factor 0.91875 reads input frame (int) 9.1875 = 9, which starts
            // at byte 18 for mono or 36 for stereo.
            final int sourceSampleFrameIndex = (int) (counter * resampleFactor) * 2 * inputChannels;

            // re-sample
            outputBuffer.putShort(inputBuffer.getShort(sourceSampleFrameIndex));
            if (inputChannels == 2) {
                // resample second channel
                outputBuffer.putShort(inputBuffer.getShort(sourceSampleFrameIndex + 2));
            } else {
                // replicate mono channel as second channel
                outputBuffer.putShort(inputBuffer.getShort(sourceSampleFrameIndex));
            }
        }
        Log.d(TAG, "RESAMPLING DONE!");
        Log.d(TAG, "inputBuffer size " + inputBuffer.capacity());
        Log.d(TAG, "outputBuffer size " + outputBuffer.capacity());
        // The relative puts leave the position at the capacity, so a reader must flip or rewind
        // the buffer before reading from it.
        return outputBuffer;
    }
}   // class end
