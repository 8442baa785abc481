// Stands in for the RenderScript support library's argument packer (android.support.v8.renderscript):
// values packed little-endian into a buffer of the given length.
package android.support.v8.renderscript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FieldPacker {
    private final ByteBuffer mBuffer;

    public FieldPacker(int len) {
        mBuffer = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void reset() {
        mBuffer.clear();
    }

    public void addBoolean(boolean v) {
        mBuffer.put((byte) (v ? 1 : 0));
    }

    public void addU8(short v) {
        mBuffer.put((byte) v);
    }

    public void addU16(int v) {
        mBuffer.putShort((short) v);
    }

    public void addU32(long v) {
        mBuffer.putInt((int) v);
    }

    /**
     * An allocation takes a 4-byte slot; with no engine there is no handle to put in it.
     */
    public void addObj(Allocation obj) {
        mBuffer.putInt(0);
    }
}
