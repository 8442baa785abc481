/* Stands in for the FFmpeg 2.x libavcodec the app shipped (loaded as "avcodec-56" by SWDecoder):
 * an empty library that hands on to the system's libavcodec. */
