package tv.dalvorio.dalvorio.codec;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects tracks and raw streams, then writes them as one MP4. Raw files are only read when the
 * movie is written, so a missing or broken file fails writeToMovieFile, not the add call.
 */
public class MP4Writer {

    /**
     * A raw H.264 Annex-B stream. Each frame lasts frametick / timescale seconds, e.g. 30 and 1
     * give 30 fps.
     */
    public static class H264FileDescriptor {
        private final String path;
        private final String lang;
        private final long timescale;
        private final int frametick;

        public H264FileDescriptor(String path, String lang, long timescale, int frametick) {
            this.path = path;
            this.lang = lang;
            this.timescale = timescale;
            this.frametick = frametick;
        }
    }

    /**
     * A raw AAC stream with ADTS headers.
     */
    public static class AACFileDescriptor {
        private final String path;

        public AACFileDescriptor(String path) {
            this.path = path;
        }
    }

    /**
     * Tracks and descriptors in the order they were added; that order gives the track ids.
     */
    private final List<Object> mSources = new ArrayList<>();

    public void addTrack(Track track) {
        mSources.add(track);
    }

    public void addH264File(H264FileDescriptor descriptor) {
        mSources.add(descriptor);
    }

    public void addAACFile(AACFileDescriptor descriptor) {
        mSources.add(descriptor);
    }

    /**
     * The tracks read from files here are closed afterwards, whether or not the write succeeded;
     * tracks given to addTrack stay open.
     */
    public void writeToMovieFile(String path) throws IOException {
        Movie movie = new Movie();
        List<Track> opened = new ArrayList<>();
        try {
            for (Object source : mSources) {
                Track track;
                if (source instanceof H264FileDescriptor) {
                    H264FileDescriptor d = (H264FileDescriptor) source;
                    FileDataSourceImpl dataSource = new FileDataSourceImpl(d.path);
                    try {
                        track = new H264TrackImpl(dataSource, d.lang, d.timescale, d.frametick);
                    } catch (IOException | RuntimeException e) {
                        dataSource.close();
                        throw e;
                    }
                    opened.add(track);
                } else if (source instanceof AACFileDescriptor) {
                    FileDataSourceImpl dataSource = new FileDataSourceImpl(((AACFileDescriptor) source).path);
                    try {
                        track = new AACTrackImpl(dataSource);
                    } catch (IOException | RuntimeException e) {
                        dataSource.close();
                        throw e;
                    }
                    opened.add(track);
                } else {
                    track = (Track) source;
                }
                movie.addTrack(track);
            }
            Container container = new DefaultMp4Builder().build(movie);
            FileOutputStream fos = new FileOutputStream(path);
            try {
                container.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } finally {
            for (Track track : opened) {
                track.close();
            }
        }
    }
}
