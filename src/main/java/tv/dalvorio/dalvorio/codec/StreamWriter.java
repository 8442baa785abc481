/*
 * Writes bytes to a file through a RandomAccessFile that can be reopened on another file. open
 * truncates the file it opens. The protected seekTo and getFile let subclasses go back and rewrite
 * earlier bytes.
 */
package tv.dalvorio.dalvorio.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

public class StreamWriter {
    private String mFileName;
    private RandomAccessFile mOutputFile;

    protected void seekTo(long offset) throws IOException {
        mOutputFile.seek(offset);
    }

    protected RandomAccessFile getFile() {
        return mOutputFile;
    }

    public StreamWriter open(String fileName) throws IOException {
        // Reopening closes the previous file first, so one writer can move across files; open must
        // come before any write.
        if (mOutputFile != null) {
            mOutputFile.close();
        }
        mFileName = fileName;
        mOutputFile = new RandomAccessFile(mFileName, "rw");
        // An existing file is emptied, so reopening a name loses its old contents.
        mOutputFile.setLength(0);
        mOutputFile.seek(0);
        return this;
    }
    
    public String getFileName() {
    	return mFileName;
    }

    public void write(byte[] data) throws IOException {
        mOutputFile.write(data, 0, data.length);
    }

    public void write(byte[] data, int start, int count) throws IOException {
        mOutputFile.write(data, start, count);
    }

    public long getCurrentPointer() throws IOException {
        return mOutputFile.getFilePointer();
    }

    public long getLength() throws IOException {
        return mOutputFile.length();
    }

    public void setLength(long length) throws IOException {
        mOutputFile.setLength(length);
        // Moves the pointer to the new end, so the next write lands there; shrinking drops the
        // bytes beyond length.
        mOutputFile.seek(length);
    }

    public void close() throws IOException {
        mOutputFile.close();
        // Nulled so that a later open does not close it again; a write after close throws
        // NullPointerException.
        mOutputFile = null;
    }
}
