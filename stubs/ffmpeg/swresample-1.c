/* Stands in for the FFmpeg 2.x libswresample the app shipped (loaded as "swresample-1" by SWDecoder):
 * an empty library that hands on to the system's libswresample. */
