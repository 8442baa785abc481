/*
 * Subclass of MP4Writer that adds two private string fields, mEndingVideo and mEndingAudio.
 */
package tv.dalvorio.dalvorio.codec;

public class AppendMP4Writer extends MP4Writer {

    private String mEndingVideo;
    private String mEndingAudio;

}
