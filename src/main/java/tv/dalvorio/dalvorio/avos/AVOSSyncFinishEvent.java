/*
 * Empty marker event that AVOSSyncTask posts on the main thread after each run.
 */
package tv.dalvorio.dalvorio.avos;

public class AVOSSyncFinishEvent {
}
