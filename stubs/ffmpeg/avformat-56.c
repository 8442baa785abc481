/* Stands in for the FFmpeg 2.x libavformat the app shipped (loaded as "avformat-56" by SWDecoder):
 * an empty library that hands on to the system's libavformat. */
