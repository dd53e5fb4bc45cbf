/*
 * Plays an animated GIF in an image view by decoding frames on a background thread and pushing
 * updates to the main thread through a Handler. Each started playback gets a PlaybackState in a
 * static map keyed by its decoder thread's id. The decoder finds its state by its own thread id,
 * and each message it posts carries that id back. Pausing holds the state's single semaphore
 * permit so the decoder blocks between frames, and resuming releases it. Stopping clears the weak
 * view reference, so the decoder breaks out and posts a finished message that removes the map
 * entry.
 */
package com.symbol.remotedesktop.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.LongSparseArray;

import androidx.appcompat.widget.AppCompatImageView;

import image.gif.GifDecoder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.concurrent.Semaphore;

public class GifImageView extends AppCompatImageView {
    /**
     * Static, so one listener serves every view; the decoder threads read it and each playback
     * reports at most once.
     */
    public static FpsListener fpsListener;
    // Playback states keyed by the id of the decoder thread
    private static LongSparseArray<PlaybackState> playbacks = new LongSparseArray<>();
    // Message codes: 0 = first bitmap ready, 1 = bitmap updated, 2 = decoding finished
    private static Handler frameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Runs on the main thread; obj is always the FrameMessage built by postFrame.
            GifImageView.dispatchMessage(message.what, (GifImageView.FrameMessage) message.obj);
        }
    };
    private File file;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static void dispatchMessage(int what, GifImageView.FrameMessage frameMessage) {
        deliverMessage(what, frameMessage);
    }

    private static void decodeFrames() {
        long threadId = Thread.currentThread().getId();
        // The entry exists because startView puts it in the map before starting this thread.
        GifImageView.PlaybackState playback = findPlayback(threadId);
        if (playback == null) {
            return;
        }
        long startTime = System.currentTimeMillis();
        long nextCheckpoint = startTime + 10000L;
        GifDecoder decoder = new GifDecoder(playback.file);

        try {
            decoder.readHeader();
            // One bitmap is reused for every frame. It is handed to the view once with code 0, and
            // later frames only overwrite its pixels.
            Bitmap bitmap = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
            int delay = 0;
            postFrame(threadId, 0, bitmap);
            boolean reported = false;
            long frameCount = 0L;
            long decodeTimeTotal = 0L;
            long delayTotal = 0L;

            while (decoder.hasNext()) {
                long decodeStart = System.currentTimeMillis();
                int[] pixels = decoder.readNextFrame();
                long decodeTime = System.currentTimeMillis() - decodeStart;
                // Sleeps for the previous frame's delay minus this frame's decode time. For
                // example, a delay of 100 ms and a decode of 30 ms give 70 ms. The first frame has
                // a delay of 0, so it never sleeps.
                Thread.sleep(Math.max(0L, delay - decodeTime));
                // Waits here while the semaphore is held by someone else
                playback.semaphore.acquire();
                // Taking and returning the permit right away passes straight through while
                // running. While paused it blocks until resumeView or releasePlayback returns the
                // permit.
                playback.semaphore.release();
                // A cleared or collected view means stopView ran or the view is gone, so decoding
                // ends.
                if (playback.view.get() == null || pixels == null) {
                    break;
                }

                bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
                postFrame(threadId, 1, null);
                // The delay is read after this frame is shown and is applied before the next one.
                delay = decoder.getFrameDelay();
                if (fpsListener != null && !reported) {
                    frameCount++;
                    decodeTimeTotal += decodeTime;
                    delayTotal += delay;
                    // Report statistics once, after five seconds of playback
                    if (System.currentTimeMillis() > startTime + 5000L) {
                        long scaledFrames = 1000L * frameCount;
                        // For example, 50 frames with 500 ms of decoding and 5000 ms of delays
                        // give 50000 / 500 = 100 decode fps and 50000 / 5000 = 10 display fps.
                        // Using max(1) keeps a zero total from dividing by zero.
                        long decodeFps = scaledFrames / Math.max(1L, decodeTimeTotal);
                        long displayFps = scaledFrames / Math.max(1L, delayTotal);
                        String info = "size: " + bitmap.getWidth() + " x " + bitmap.getHeight() + "\nfps: " + decodeFps
                                + " / " + displayFps;
                        fpsListener.onFpsInfo(info);
                        reported = true;
                    }
                }

                if (System.currentTimeMillis() > nextCheckpoint) {
                    nextCheckpoint += 10000L;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            decoder.close();
        }

        // Posted after both normal and failed decoding, so the map entry is removed on the main
        // thread either way.
        postFrame(threadId, 2, null);
    }

    private static synchronized int stateOf(GifImageView view) {
        GifImageView.PlaybackState playback = findPlaybackForView(view);
        // 0 means no playback, 1 means paused and 2 means running.
        return playback == null ? 0 : playback.running ? 2 : 1;
    }

    private static synchronized GifImageView.PlaybackState findPlayback(long threadId) {
        return playbacks.get(threadId);
    }

    private static synchronized GifImageView.PlaybackState findPlaybackForView(GifImageView view) {
        for (int i = 0; i < playbacks.size(); i++) {
            GifImageView.PlaybackState playback = playbacks.valueAt(i);
            // A cleared reference gives null, which never equals the view, so a stopped playback
            // waiting for removal is no longer found.
            if (view.equals(playback.view.get())) {
                return playback;
            }
        }
        return null;
    }

    private static void runDecoder() {
        decodeFrames();
    }

    private static void deliverMessage(int what, GifImageView.FrameMessage frameMessage) {
        // Removes the entry without needing the view, which may already be cleared.
        if (what == 2) {
            removePlayback(frameMessage.threadId);
            return;
        }
        GifImageView.PlaybackState playback = findPlayback(frameMessage.threadId);
        if (playback == null) {
            return;
        }
        GifImageView view = playback.view.get();
        if (view == null) {
            return;
        }
        if (what == 0) {
            // Frames after the first change the same bitmap in place, so invalidate is enough to
            // redraw them.
            view.setImageBitmap(frameMessage.frame);
        } else if (what == 1) {
            view.invalidate();
        }
    }

    private static synchronized void removePlayback(long threadId) {
        playbacks.remove(threadId);
    }

    private static synchronized void pauseView(GifImageView view) {
        GifImageView.PlaybackState playback = findPlaybackForView(view);
        // The running flag makes sure the permit is taken only once, so pause and resume stay
        // balanced.
        if (playback != null && playback.running) {
            playback.semaphore.acquireUninterruptibly();
            playback.running = false;
        }
    }

    private static synchronized void resumeView(GifImageView view) {
        GifImageView.PlaybackState playback = findPlaybackForView(view);
        if (playback != null && !playback.running) {
            playback.semaphore.release();
            playback.running = true;
        }
    }

    private static void postFrame(long threadId, int what, Bitmap frame) {
        GifImageView.FrameMessage frameMessage = new GifImageView.FrameMessage();
        frameMessage.threadId = threadId;
        frameMessage.frame = frame;
        frameHandler.obtainMessage(what, frameMessage).sendToTarget();
    }

    private static synchronized void startView(GifImageView view, File file) {
        // The thread is created first so its id can key the entry, but it is started only after
        // the put.
        Thread thread = new Thread(() -> runDecoder());
        GifImageView.PlaybackState playback = new GifImageView.PlaybackState();
        playback.view = new WeakReference<>(view);
        playback.file = file;
        playback.running = true;
        playbacks.put(thread.getId(), playback);
        thread.start();
    }

    private static synchronized void stopView(GifImageView view) {
        GifImageView.PlaybackState playback = findPlaybackForView(view);
        if (playback != null) {
            releasePlayback(playback);
        }
    }

    private static void releasePlayback(GifImageView.PlaybackState playback) {
        // Clearing the reference makes the decoder loop exit at its next frame check. The entry
        // stays in the map until the finished message arrives. A paused decoder is let go so it
        // reaches that check.
        playback.view.clear();
        // Runs inside the class lock because its only caller, stopView, is synchronized.
        if (!playback.running) {
            playback.semaphore.release();
            playback.running = true;
        }
    }

    public int getState() {
        return stateOf(this);
    }

    public void toggle() {
        if (this.file == null) {
            return;
        }
        // Starts when no playback exists, pauses when running and resumes when paused.
        int state = this.getState();
        if (state != 0) {
            if (state == 2) {
                pauseView(this);
            } else {
                resumeView(this);
            }
        } else {
            startView(this, this.file);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends decoding when the view leaves the window, so the thread does not keep working for a
        // detached view.
        this.stop();
        super.onDetachedFromWindow();
    }

    public void stop() {
        if (this.getState() == 1 || this.getState() == 2) {
            stopView(this);
        }
    }

    public void setFile(File file) {
        // Any current playback stops, and the new file plays at the next toggle.
        if (this.file != null && stateOf(this) != 0) {
            stopView(this);
        }
        this.file = file;
    }

    private static class FrameMessage {
        public long threadId;
        public Bitmap frame;
    }

    private static class PlaybackState {
        public File file;
        public WeakReference<GifImageView> view;
        /**
         * The single permit is free while running and held by pauseView while paused.
         */
        public Semaphore semaphore = new Semaphore(1);
        public boolean running = false;
    }

    public interface FpsListener {
        void onFpsInfo(String info);
    }
}
