// Stands in for the RenderScript support library's cell type (android.support.v8.renderscript): a
// data type, its byte size and its vector size.
package android.support.v8.renderscript;

public class Element {
    private final String mDataType;
    private final int mBytes;
    private final int mVectorSize;

    private Element(String dataType, int bytes, int vectorSize) {
        mDataType = dataType;
        mBytes = bytes;
        mVectorSize = vectorSize;
    }

    public static Element U8(RenderScript rs) {
        return new Element("u8", 1, 1);
    }

    public static Element U16(RenderScript rs) {
        return new Element("u16", 2, 1);
    }

    public static Element U32(RenderScript rs) {
        return new Element("u32", 4, 1);
    }

    public static Element F32(RenderScript rs) {
        return new Element("f32", 4, 1);
    }

    public static Element BOOLEAN(RenderScript rs) {
        return new Element("bool", 1, 1);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element("u8", 1, 4);
    }

    /**
     * One pixel of a Bitmap: R, G, B, A bytes.
     */
    public static Element RGBA_8888(RenderScript rs) {
        return U8_4(rs);
    }

    public static Element ALLOCATION(RenderScript rs) {
        return new Element("allocation", 4, 1);
    }

    int getBytesSize() {
        return mBytes * mVectorSize;
    }

    /**
     * Same data type and vector size, so U8_4 and RGBA_8888 match.
     */
    public boolean isCompatible(Element e) {
        return mDataType.equals(e.mDataType) && mVectorSize == e.mVectorSize;
    }
}
