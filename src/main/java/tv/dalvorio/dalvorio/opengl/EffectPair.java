/*
 * Describes an overlay effect by its effect and alpha video paths, overlay type and size, and
 * builds a GLDecoderHolder for it.
 */
package tv.dalvorio.dalvorio.opengl;

public class EffectPair {

	private final String effectPath;
	private final String alphaPath;
	private final int height;
	private final int width;
	private final OverlayType type;

	public EffectPair(String effectPath, String alphaPath, OverlayType type, int width, int height) {
		this.effectPath = effectPath;
		this.alphaPath = alphaPath;
		this.type = type;
		this.width = width;
		this.height = height;
	}

	public String getEffectPath() {
		return effectPath;
	}

	public String getAlphaPath() {
		return alphaPath;
	}

	public OverlayType getOverlayType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public GLDecoderHolder createGLDecoderHolder(String videoPath, int width, int height, float crop) {
		GLDecoderHolder holder;
		// Stealth overlays decode the caller's video at the given size, with this pair's size as
		// the second pair of dimensions, apply the crop and override the transform. Other types
		// decode effectPath at this pair's size and ignore videoPath, width, height and crop.
		if (type == OverlayType.stealth) {
			holder = new StealthDecoder(videoPath, alphaPath, width, height, this.width, this.height);
			holder.setVideoCrop(crop);
			holder.setOverrideTransformMat(true);
		} else {
			holder = new GLDecoderHolder(effectPath, alphaPath, this.width, this.height, this.width, this.height);
		}
		return holder;
	}
}
