/* Stands in for the FFmpeg 2.x libavutil the app shipped (loaded as "avutil-54" by SWDecoder):
 * an empty library that hands on to the system's libavutil. */
