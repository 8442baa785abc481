/* Stands in for the FFmpeg 2.x libswscale the app shipped (loaded as "swscale-3" by SWDecoder):
 * an empty library that hands on to the system's libswscale. */
