/*
 * Writes a WAV file through StreamWriter in several steps. open empties the target, skipHeader
 * moves past the 44 header bytes, and writeFile appends raw sample data from other files while
 * counting the bytes. makeHeader then seeks back and fills in the header from that count, so it
 * belongs after the last writeFile. IO errors are printed and rethrown as RuntimeException, except
 * failures while closing an input file.
 */
package tv.dalvorio.dalvorio.codec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavWriter extends StreamWriter {

    /**
     * Bytes appended by every writeFile call on this instance; open does not reset it. makeHeader
     * writes it into both size fields.
     */
    private int payloadSize = 0;

    private byte[] fileBuffer = new byte[1024];

    @Override
    public WavWriter open(String filename) throws IOException {
        super.open(filename);
        // Truncates any existing file so that stale bytes past the new data cannot remain.
        this.getFile().setLength(0);
        return this;
    }

    public WavWriter skipHeader() {
        try {
            seekTo(44);
            return this;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void writeFile(String filename) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
            int nRead = -1;
            while ((nRead = fis.read(fileBuffer)) >= 0) {
                payloadSize += nRead;
                this.write(fileBuffer, 0, nRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public WavWriter makeHeader(int sRate, short nChannel, short nBit) {
        RandomAccessFile file;
        try {
            this.seekTo(0);
            file = this.getFile();
            // 44-byte RIFF/WAVE header, multi-byte fields little-endian
            file.writeBytes("RIFF");
            // RandomAccessFile writes big-endian, so each value is byte-reversed. The RIFF size is
            // the total length minus 8: the 36 remaining header bytes plus the payload.
            file.writeInt(Integer.reverseBytes(36 + payloadSize));
            file.writeBytes("WAVE");

            file.writeBytes("fmt ");
            file.writeInt(Integer.reverseBytes(16));
            file.writeShort(Short.reverseBytes((short) 1));
            file.writeShort(Short.reverseBytes(nChannel));
            file.writeInt(Integer.reverseBytes(sRate));
            // Byte rate and block align: 44100 Hz with 2 channels at 16 bits gives 176400 bytes
            // per second and 4 bytes per frame.
            file.writeInt(Integer.reverseBytes(sRate * nChannel * nBit / 8));
            file.writeShort(Short.reverseBytes((short) (nChannel * nBit / 8)));
            file.writeShort(Short.reverseBytes(nBit));

            file.writeBytes("data");
            file.writeInt(Integer.reverseBytes(payloadSize));

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return this;
    }
}
