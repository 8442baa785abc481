package tv.dalvorio.dalvorio.opengl;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the fragment shaders of the compositing passes. A pass blends the source colour with an
 * effect colour, weighted by the alpha clip's colour, by the formula of the selected overlay type.
 */
public class GLConst {

    /**
     * The watermark pass has no alpha clip, so its type must not weigh by one. Screen leaves the
     * picture as it is where the watermark is black or transparent.
     */
    public static final OverlayType WATERMARK_OVERLAY_TYPE = OverlayType.screen;

    /**
     * For the first pass, which samples the source from an external texture.
     */
    public static String getFragmentShaderFirst(List<EffectPair> effects) {
        return getFragmentShader("samplerExternalOES", effects);
    }

    /**
     * For the later passes, which sample the previous pass from a 2D texture.
     */
    public static String getFragmentShaderSecond(List<EffectPair> effects) {
        return getFragmentShader("sampler2D", effects);
    }

    /**
     * Only the effects' types and the watermark's are compiled in. Outside the effect's square the
     * source shows through unless cropping is off; borderEnabler draws a white frame borderWidth
     * wide just inside that square.
     */
    private static String getFragmentShader(String sourceSampler, List<EffectPair> effects) {
        List<OverlayType> types = new ArrayList<>();
        if (effects != null) {
            for (EffectPair pair : effects) {
                if (!types.contains(pair.getOverlayType())) {
                    types.add(pair.getOverlayType());
                }
            }
        }
        if (!types.contains(WATERMARK_OVERLAY_TYPE)) {
            types.add(WATERMARK_OVERLAY_TYPE);
        }
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTexCoSource;\n" +
                "varying vec2 vTexCoEffect;\n" +
                "uniform " + sourceSampler + " sTexSource;\n" +
                "uniform samplerExternalOES sTexEffect;\n" +
                "uniform samplerExternalOES sTexAlpha;\n" +
                "uniform int overlayTypeSelector;\n" +
                "uniform float fxEnabler;\n" +
                "uniform float cropEnabler;\n" +
                "uniform float overlayAlpha;\n" +
                "uniform int borderEnabler;\n" +
                "uniform float borderWidth;\n" +
                "uniform int swapRGBEnabler;\n" +
                OverlayType.constructDependencies(types) +
                "void main() {\n" +
                "  vec4 colorSource = texture2D(sTexSource, vTexCoSource);\n" +
                "  if (swapRGBEnabler == 1) {\n" +
                "    colorSource = colorSource.bgra;\n" +
                "  }\n" +
                "  vec4 colorResult = colorSource;\n" +
                "  vec2 edge = min(vTexCoEffect, vec2(1.0) - vTexCoEffect);\n" +
                "  float edgeDist = min(edge.x, edge.y);\n" +
                "  if (fxEnabler > 0.5 && (edgeDist >= 0.0 || cropEnabler < 0.5)) {\n" +
                "    vec4 colorEffect = texture2D(sTexEffect, vTexCoEffect);\n" +
                "    vec4 colorAlpha = texture2D(sTexAlpha, vTexCoEffect);\n" +
                "    vec4 colorBlended = colorSource;\n" +
                OverlayType.constructFormulas(types, "colorBlended", "overlayTypeSelector",
                        "colorSource", "colorEffect", "colorAlpha") +
                "    colorResult = mix(colorSource, colorBlended, overlayAlpha);\n" +
                "  }\n" +
                "  if (borderEnabler == 1 && edgeDist >= 0.0 && edgeDist < borderWidth) {\n" +
                "    colorResult = vec4(1.0);\n" +
                "  }\n" +
                "  gl_FragColor = colorResult;\n" +
                "}\n";
    }
}
