package tv.dalvorio.dalvorio.utils;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.util.List;

import tv.dalvorio.dalvorio.codec.MP4Writer;

/**
 * Cuts the part of an MP4 between two times, in seconds, into a new MP4 without re-encoding.
 */
public class VideoTrimmer {

    /**
     * A cut can only start on a key frame, so the start moves back to the key frame at or before
     * startS (e.g. 1.1 s with key frames every second starts at 1.0 s); every track is cut from
     * there, which keeps them in step. The end stays where it was asked.
     */
    public static void trim(double startS, double endS, String in, String out) throws Exception {
        FileDataSourceImpl source = new FileDataSourceImpl(in);
        try {
            Movie movie = MovieCreator.build(source);
            List<Track> tracks = movie.getTracks();

            for (Track track : tracks) {
                long[] syncSamples = track.getSyncSamples();
                if (syncSamples != null && syncSamples.length > 0) {
                    startS = keyFrameTimeBefore(track, syncSamples, startS);
                    break;
                }
            }

            MP4Writer writer = new MP4Writer();
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                double timescale = track.getTrackMetaData().getTimescale();
                // Sample i covers [time, time + durations[i]); keep the one holding startS up to
                // the last one starting before endS.
                int from = 0;
                int to = durations.length;
                long time = 0;
                for (int i = 0; i < durations.length; i++) {
                    double t = time / timescale;
                    if (t <= startS) {
                        from = i;
                    }
                    if (t >= endS) {
                        to = i;
                        break;
                    }
                    time += durations[i];
                }
                writer.addTrack(new CroppedTrack(track, from, to));
            }
            writer.writeToMovieFile(out);
        } finally {
            source.close();
        }
    }

    /**
     * Sync sample numbers count from 1.
     */
    private static double keyFrameTimeBefore(Track track, long[] syncSamples, double timeS) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double keyTime = 0;
        long time = 0;
        int next = 0;
        for (int i = 0; i < durations.length && next < syncSamples.length; i++) {
            double t = time / timescale;
            if (t > timeS) {
                break;
            }
            if (syncSamples[next] == i + 1) {
                keyTime = t;
                next++;
            }
            time += durations[i];
        }
        return keyTime;
    }
}
