/*
 * Declares five top-level shader-function dependencies, each pairing an identifier and a GLFunc
 * value with a distinct position from 0 to 4.
 */
@file:JvmName("OpenglPackage")

package tv.dalvorio.dalvorio.opengl

/**
 * Each identifier is unique, so these stay distinct under identifier-only equality.
 */
val GLDep_OverlayFloat = GLDependency("funcOverlayFloat", GLFunc.FUNC_OVERLAY_FLOAT, 0)
val GLDep_HSV2RGB = GLDependency("funcHSV2RGB", GLFunc.FUNC_HSV_2_RGB, 1)
val GLDep_RGB2HSV = GLDependency("funcRGB2HSV", GLFunc.FUNC_RGB_2_HSV, 2)
val GLDep_InverseColor = GLDependency("funcInverseColor", GLFunc.FUNC_INVERSE_COLOR, 3)
val GLDep_ColorBlockDetect =
    GLDependency("funColorBlockDetect", GLFunc.FUNC_COLOR_BLOCK_DETECT, 4)
