/*
 * One Runnable whose taskKind picks a FilteredRecorder job: drain encoded video output, run the
 * microphone loop, finish the file, or, for any other kind, wait for shutdown. The jobs coordinate
 * through the recorder's flags (recording, stopping, draining, stopped) and its muxerLock. The
 * finisher waits for the audio thread before ending the video stream, then stops the muxer. It
 * builds a RecordingResult and posts it to the camera handler, or discards the file if that post
 * cannot happen.
 */
package app.camera;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public final class RecorderTask implements Runnable {
    static final int OUTPUT_DRAINER = 0;

    static final int AUDIO_LOOP = 1;

    static final int FINISHER = 2;

    public final int taskKind;
    public final FilteredRecorder recorder;

    public RecorderTask(final FilteredRecorder recorder, final int taskKind) {
        this.taskKind = taskKind;
        this.recorder = recorder;
    }
    @Override
    public final void run() {
        final FilteredRecorder recorder = this.recorder;
        switch (taskKind) {
            case OUTPUT_DRAINER:
                try {
                    final MediaCodec encoder = recorder.videoEncoder;
                    // Drains only while recording and neither stopping nor failed. The finally
                    // block clears released on every path, including failure.
                    if (recorder.recording && !recorder.stopping
                            && !recorder.stopped.get() && encoder != null) {
                        recorder.drainEncoder(encoder, 1, false);
                    }
                } catch (Throwable error) {
                    recorder.fail("GPU video encoder output failed", error);
                } finally {
                    recorder.released.set(false);
                }
                return;
            case AUDIO_LOOP:
                final byte[] buffer = new byte[8192];
                // samplesRead adds half of each byte count, and timestamps are samplesRead *
                // 1,000,000 / 48000 microseconds. For example, after 48000 samples the next chunk
                // is stamped 1,000,000. Each chunk is stamped before its own samples are counted.
                long samplesRead = 0;
                try {
                    recorder.audioRecord.startRecording();
                    // Checking the state turns a start that did not take effect into an
                    // IOException for the catch below.
                    if (recorder.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        throw new IOException("Microphone did not enter recording state");
                    }
                    while (recorder.draining && !recorder.stopped.get()) {
                        final int read = recorder.audioRecord.read(buffer, 0, buffer.length);
                        if (read < 0) {
                            throw new IOException("Microphone PCM read failed: " + read);
                        } else if (read == 0) {
                            continue;
                        }
                        recorder.queueAudio(
                                samplesRead * 1000000L / 48000L, buffer,
                                read, 0);
                        samplesRead += (long) read / 2L;
                        recorder.drainEncoder(recorder.audioEncoder, 2, false);
                    }
                    if (recorder.stopping && !recorder.stopped.get()) {
                        // Pad the audio track with silence up to the end of the video.
                        final long requiredSamples =
                                ((recorder.tailPts + 42666L) * 48000L + 999999L) / 1000000L;
                        // tail is never written, so every chunk taken from it is zero bytes.
                        final byte[] tail = new byte[8192];
                        while (samplesRead < requiredSamples) {
                            final int samples = (int) Math.min(
                                    tail.length / 2L, requiredSamples - samplesRead);
                            recorder.queueAudio(
                                    samplesRead * 1000000L / 48000L,
                                    tail, samples * 2, 0);
                            samplesRead += samples;
                            recorder.drainEncoder(recorder.audioEncoder, 2, false);
                        }
                    }
                    // Ends the audio stream with an empty end-of-stream buffer at the next
                    // timestamp, then drains with the final flag set.
                    recorder.queueAudio(
                            samplesRead * 1000000L / 48000L,
                            new byte[0], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    recorder.drainEncoder(recorder.audioEncoder, 2, true);
                } catch (Throwable error) {
                    // Errors that happen while stopping are not reported as failures. stop is
                    // still attempted in finally, and an IllegalStateException from it is ignored.
                    if (!recorder.stopping) {
                        recorder.fail("Audio capture or AAC encoding failed", error);
                    }
                } finally {
                    try {
                        recorder.audioRecord.stop();
                    } catch (IllegalStateException ignored) {
                    }
                }
                return;
            case FINISHER:
                try {
                    try {
                        // audioThread is cleared before the join. The wait is capped at 5000 ms,
                        // so finishing goes on even if the audio loop has not ended. An interrupt
                        // restores the thread's interrupted flag.
                        final Thread audioThread = recorder.audioThread;
                        recorder.audioThread = null;
                        if (audioThread != null && audioThread != Thread.currentThread()) {
                            try {
                                audioThread.join(5000L);
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        // A recording that already failed takes the failure path instead of
                        // finishing.
                        if (recorder.stopped.get()) {
                            throw new IOException("Recording already failed");
                        }
                        if (recorder.surfaceInput) {
                            recorder.videoEncoder.signalEndOfInputStream();
                        } else {
                            // Waits up to 100,000 µs for an input slot. The end-of-stream buffer
                            // is stamped one past the last video timestamp, and never below 0.
                            final int inputIndex = recorder.videoEncoder.dequeueInputBuffer(100000L);
                            if (inputIndex < 0) {
                                throw new IOException("Unable to signal video encoder completion");
                            }
                            recorder.videoEncoder.queueInputBuffer(inputIndex, 0, 0,
                                    Math.max(0L, recorder.lastVideoPts + 1L),
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        recorder.drainEncoder(recorder.videoEncoder, 1, true);
                        synchronized (recorder.muxerLock) {
                            // && binds tighter than ||, so the audio track is required only when
                            // hasAudio is set.
                            if (!recorder.muxerStarted || recorder.videoTrack < 0
                                    || recorder.hasAudio && recorder.audioTrack < 0) {
                                throw new IOException("Video container tracks did not become ready");
                            }
                            recorder.flushMuxer(true);
                            recorder.muxer.stop();
                            recorder.muxerStarted = false;
                        }
                        final File file = recorder.outputFile;
                        // outputFile is cleared so the recorder no longer refers to the file being
                        // handed off.
                        recorder.outputFile = null;
                        final long durationUs = recorder.durationUs();
                        final long lastAudioPts = recorder.lastAudioPts;
                        // A negative lastAudioPts means no audio was written, which gives a
                        // duration of 0. Otherwise the duration is 21333 µs past the last audio
                        // timestamp.
                        final long audioDurationUs = lastAudioPts < 0L ? 0L : lastAudioPts + 21333L;
                        final long frameCount = recorder.frameCount;
                        final int droppedFrames = recorder.droppedFrames;
                        final int videoWidth = recorder.videoWidth;
                        final int videoHeight = recorder.videoHeight;
                        final int videoBitrate = recorder.videoBitrate;
                        final double frameRate;
                        final long firstFramePts;
                        final long lastFramePts;
                        // The frame rate comes from the span between the first and last frame. For
                        // example, 31 frames from 0 to 1,000,000 µs give 30 * 1e6 / 1e6 = 30.0.
                        // With one frame or timestamps that do not increase, it is 0.
                        if (frameCount > 1L && (firstFramePts = recorder.firstFramePts) >= 0L
                                && (lastFramePts = recorder.lastFramePts) > firstFramePts) {
                            frameRate = (frameCount - 1L) * 1E06 / (lastFramePts - firstFramePts);
                        } else {
                            frameRate = 0.0;
                        }
                        final boolean hasAudio = recorder.hasAudio;
                        final boolean mirrored = recorder.mirrored;
                        final String filterName = recorder.filterName;
                        final FrozenVideo metadata = recorder.frozenVideo;
                        final RecordingResult result = new RecordingResult(frameCount, droppedFrames,
                                videoWidth, videoHeight, videoBitrate, frameRate, durationUs,
                                audioDurationUs, hasAudio, mirrored, filterName,
                                metadata.timestampSeconds, metadata.outputCrop, metadata.appliedBackend,
                                metadata.backend, metadata.fallbackReason);
                        // The codecs are released before the result leaves this thread.
                        recorder.releaseCodecs();
                        final PromptState listener = (PromptState) recorder.listener;
                        final FilteredRecorder owner = ((FilteredRecorder[]) listener.primary)[0];
                        final Handler handler = ((CameraController) listener.secondary).cameraHandler;
                        // The file is discarded when there is no owner in slot 0, no handler, or
                        // post returns false.
                        if (owner == null || handler == null
                                || !handler.post(new UiTaskRunnable(listener, owner, file, result, 5))) {
                            CaptureSession.discardFile(file, null);
                        }
                    } catch (Throwable error) {
                        try {
                            // fail reports the error. Codecs are released and cleanup runs in
                            // finally, so they happen even if fail throws.
                            recorder.fail("Unable to finish the filtered video", error);
                        } finally {
                            recorder.releaseCodecs();
                            recorder.cleanupAfterFailure();
                        }
                    }
                } finally {
                    // The recorder's executor is shut down whether finishing succeeded or failed.
                    recorder.executor.shutdown();
                }
                return;
            default:
                recorder.awaitShutdown();
                return;
        }
    }
}
