/*
 * Supplies a player with its source, output target, frame rate, visual effect, overlay arguments
 * and source size; getSourceDimen fills caller arrays.
 */
package tv.dalvorio.dalvorio.opengl;

import tv.dalvorio.dalvorio.avos.AVVisualFX;

public interface FxPlayerLiaison {

	public boolean isRecording();

	public String getOutputFilePath();

	public float getOutputFrameRate();

	public String getSourcePath();

	public AVVisualFX getFx();

	public void getSourceDimen(int[] dimen, float[] cropRatio);

	public FxPlayer.OverlayArgs getOverlayArgs();
	
	public boolean isMotionEstEnabled();
}
