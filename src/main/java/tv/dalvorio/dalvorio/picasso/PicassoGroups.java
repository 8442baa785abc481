/*
 * Holds the default Picasso tag that PicassoPauser pauses and resumes.
 */
package tv.dalvorio.dalvorio.picasso;

public class PicassoGroups {
    public static final String GROUP_LIST = "picassoList";
}
