/*
 * Mixes the registered audio sources and an optional H.264 video track into one movie file on a
 * background thread. Callers add audio with addAudioInput and may set video with setVideoInput
 * before calling go. go runs on the AsyncTask thread pool: it merges all audio for the given
 * duration into a temporary file, hands that file to MP4Writer as the AAC track, adds the video
 * track when one is set, and writes the output. The outcome is posted on the main thread as an
 * OnMuxSucceedEvent or an OnMuxFailEvent.
 */
package tv.dalvorio.dalvorio.utils;

import android.os.AsyncTask;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.audio.AudioMerger;
import tv.dalvorio.dalvorio.codec.MP4Writer;

public class Muxer{
    /**
     * Posted on the main thread after the movie file is written; filePath is the output path that
     * was passed to go.
     */
    public static class OnMuxSucceedEvent{
        public final String filePath;
        public OnMuxSucceedEvent(String filePath) {
            this.filePath = filePath;
        }
    }
    /**
     * Posted on the main thread with the exception thrown while writing the movie file.
     */
    public static class OnMuxFailEvent{
        public final Exception e;
        public OnMuxFailEvent(Exception e) {
            this.e = e;
        }
    }
    private MP4Writer.H264FileDescriptor mH264FileDescriptor;
    private final AudioMerger mAudioMerger = new AudioMerger();
    public void addAudioInput(String filePath,int delayMs, float volume, boolean repeat){
        mAudioMerger.addSource(filePath, delayMs, volume, repeat);
    }
    public void setVideoInput(MP4Writer.H264FileDescriptor descriptor){
        mH264FileDescriptor = descriptor;
    }
    /**
     * Returns at once. The runnable reads mAudioMerger and mH264FileDescriptor when it runs, not
     * when go is called, so inputs changed in between are seen by the pending job.
     */
    public void go(final int durationMs,final String outputFile){
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String audTemp = DalvorioUtils.getRenderAudRawFilePath();
                // prepare receives the temp path and duration before merge runs, and the same path
                // is then read back as the audio track, so these three steps must stay in this
                // order.
                mAudioMerger.prepare(audTemp, durationMs);
                mAudioMerger.merge();
                MP4Writer writer = new MP4Writer();
                writer.addAACFile(new MP4Writer.AACFileDescriptor(audTemp));
                if(mH264FileDescriptor != null){
                    writer.addH264File(mH264FileDescriptor);
                }
                // Only writeToMovieFile is inside the try, so the fail event carries write errors;
                // exceptions from the merge steps above leave the runnable without posting either
                // event.
                try {
                    writer.writeToMovieFile(outputFile);
                    BaseApplication.postEventOnMainThread(new OnMuxSucceedEvent(outputFile));
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseApplication.postEventOnMainThread(new OnMuxFailEvent(e));
                }
            }
        });
    }
}
