/*
 * Runs the flipRGB RenderScript kernel over a bitmap in place. onInit sizes an RGBA_8888
 * allocation to the bitmap and loads the script; onApply copies the pixels in, runs the kernel
 * with that one allocation as both input and output, and copies them back; onRelease destroys
 * both.
 */
package tv.dalvorio.dalvorio.utils

import android.graphics.Bitmap
import android.support.v8.renderscript.Allocation
import android.support.v8.renderscript.Element
import android.support.v8.renderscript.Type
import tv.dalvorio.dalvorio.R
import tv.dalvorio.dalvorio.ScriptC_flipRGB
import tv.dalvorio.dalvorio.application.BaseApplication

class FlipRGBFunc(rsProvider: RenderScriptProvider): BaseBitmapFunc(rsProvider) {

    var flipRGB: ScriptC_flipRGB? = null
    var input: Allocation? = null

    override fun onRelease() {
        input!!.destroy()
        flipRGB!!.destroy()
    }

    /**
     * False before onInit, since a null input size never equals an Int.
     */
    override fun isCompatible(bitmap: Bitmap): Boolean = (input?.type?.x == bitmap.width)
            && (input?.type?.y == bitmap.height)

    override fun onApply(bitmap: Bitmap): Bitmap {
        input!!.copyFrom(bitmap)
        flipRGB!!.forEach_root(input, input)
        input!!.copyTo(bitmap)
        return bitmap
    }

    override fun onInit(bitmap: Bitmap) {
        val rgba = Type.Builder(get(), Element.RGBA_8888(get())).apply {
            setX(bitmap.width)
            setY(bitmap.height)
        }

        input = Allocation.createTyped(get(), rgba.create())
        flipRGB = ScriptC_flipRGB(get(), BaseApplication.getInstance().resources,
                R.raw.fliprgb)
    }
}
