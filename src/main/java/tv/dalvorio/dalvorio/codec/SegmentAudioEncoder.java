/*
 * Records PCM audio into numbered segment files under a temp directory and joins the kept segments
 * into one WAV file. Only one live instance is kept, because getNewInstance releases the previous
 * one first. After prepare the recorder streams data continuously, but chunks are written only
 * between startRecord and stopRecord; stopRecord then switches the writer to a fresh file. The
 * stack of file names keeps finished segments below and the file open for writing on top, and
 * saveState, discardLastSegment and createAudioFile all rely on that layout.
 */
package tv.dalvorio.dalvorio.codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

import javax.inject.Inject;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.dagger.ContextModule;
import tv.dalvorio.dalvorio.dagger.DaggerSharedPreferenceComponent;
import tv.dalvorio.dalvorio.utils.FileUtils;
import tv.dalvorio.dalvorio.utils.ResultListener;

public class SegmentAudioEncoder {
    /**
     * Bottom to top: finished segments in recording order, then the open file, so indexes 0 to
     * size-2 are finished segments.
     */
    private final Stack<String> mFileNames = new Stack<String>();
    private PCMRecorder mRecorderCore;
    private StreamWriter mWriter;
    private final String mTempPath;
    private boolean isRecording = false;
    private boolean isInited = false;
    /**
     * Filled by the member injector during construction; holds the saved segment list under the
     * key RecAudSeg.
     */
    @Inject SharedPreferences mSharedPreference;

    private static SegmentAudioEncoder sInstance;

    private SegmentAudioEncoder(Context c, String tempPath) {
        DaggerSharedPreferenceComponent.builder().contextModule(new ContextModule(c)).build().inject(this);
        mTempPath = tempPath;
        mRecorderCore = PCMRecorder.getInstanse();
        mRecorderCore.setDataListener(new ResultListener() {
            @Override
            public void onResult(Object msg) {
                byte[] data = (byte[])msg;
                // The first chunk from the recorder marks it as delivering, which startRecord
                // requires.
                isInited = true;
                if (isRecording) {
                    try {
                        // mWriter is shared with stopRecord, which swaps its file between chunks;
                        // a failed write is logged and that chunk is dropped.
                        mWriter.write(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        File f = new File(tempPath);
        // Restores only from an existing directory while isVFXSet holds; a missing path or a plain
        // file goes through clearPath and mkdirs instead. An existing directory without isVFXSet
        // is left as it is, with nothing restored.
        if (f.exists() && !f.isFile()) {
            if (BaseApplication.getInstance().isVFXSet()) {
                String stringSet = mSharedPreference.getString("RecAudSeg", null);
                if (!TextUtils.isEmpty(stringSet)) {
                    // Keeps only names equal to mTempPath followed by digits, so entries saved for
                    // another temp path are skipped; mTempPath is read as a regular expression
                    // here.
                    String serialzePattern = mTempPath + "\\d+$";
                    for (String fileName : stringSet.split("\\|")) {
                        if (fileName.matches(serialzePattern)) {
                            f = new File(fileName);
                            if (f.exists() && f.isFile()) {
                                mFileNames.push(fileName);
                            }
                        }
                    }
                }
            }
        } else {
            clearPath();
            f.mkdirs();
        }
    }

    public static SegmentAudioEncoder getNewInstance(Context c, String tempPath) {
        // A failure while releasing the old instance is logged, and the new one is still created.
        if (sInstance != null) try {
            sInstance.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        sInstance = new SegmentAudioEncoder(c, tempPath);
        return sInstance;
    }

    public static void releaseCurrentInstance() {
        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }

    public void prepare() {
        // Must run before startRecord: it opens the first writable file and starts the recorder
        // whose data sets isInited.
        final String fileName = getFileName();
        mFileNames.push(fileName);
        try {
            mWriter = new StreamWriter().open(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRecorderCore.prepare();
        mRecorderCore.start();
    }

    public boolean startRecord(){
        // Returns false until the recorder has delivered at least one chunk, so callers can retry.
        if (isInited) {
            isRecording = true;
            return true;
        } else return false;
    }

    public void stopRecord(){
        isRecording = false;
        // The new name goes on top, leaving the file just recorded as the last finished segment.
        // Reusing mWriter works because close nulls its file and open makes a new one; if prepare
        // failed and mWriter is null, the error is only logged.
        final String fileName = getFileName();
        mFileNames.push(fileName);
        try {
            mWriter.close();
            mWriter.open(fileName);
        } catch (NullPointerException|IOException e) {
            e.printStackTrace();
        }
    }

    public boolean discardLastSegment() {
        // Needs a finished segment below the open file. With [p0, p1, p2] this leaves [p0, p2],
        // while the file p1 stays on disk; the next getFileName picks p1 again, and opening it
        // truncates it.
        if (mFileNames.size() < 2) {
            return false;
        }
        final String header = mFileNames.pop();
        mFileNames.pop();
        mFileNames.push(header);
        return true;
    }

    private String getFileName(){
        // Picks the smallest index whose name is not on the stack, appended directly to mTempPath:
        // with [p0, p2] it returns p1.
        int index = 0;
        String res;
        if (mFileNames.size() != 0) {
            do {
                res = mTempPath + (index++);
            } while (mFileNames.contains(res));
        } else {
            res = mTempPath + "0";
        }
        return res;
    }

    private void release() {
        // State is saved before the recorder is released. mRecorderCore is null afterwards, so a
        // later createAudioFile call fails and returns false.
        if (BaseApplication.getInstance().isVFXSet()) saveState();
        mRecorderCore.release();
        mRecorderCore = null;
        try {
            if (mWriter != null) mWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveState() {
        StringBuilder sb = new StringBuilder();
        String serialzePattern = mTempPath + "\\d+$";
        // Stops before the top entry because that is the file still open for writing.
        for (int i = 0; i < mFileNames.size() - 1; i++) {
            String fileName = mFileNames.get(i);
            if (fileName.matches(serialzePattern)) {
                if (sb.length() > 0) sb.append('|');
                sb.append(fileName);
            }
        }
        mSharedPreference.edit().putString("RecAudSeg", sb.toString()).apply();
    }

    public void clearState() {
        mSharedPreference.edit().remove("RecAudSeg").apply();
        clearPath();
    }

    public boolean createAudioFile(String outPath) {
        boolean success = false;
        try {
            WavWriter writer = new WavWriter().open(outPath).skipHeader();
            // Finished segments are written bottom to top, in recording order, after skipHeader;
            // the header is then filled in from the recorder's format.
            for (int i = 0; i < mFileNames.size() - 1; i++) {
                writer.writeFile(mFileNames.get(i));
            }
            writer.makeHeader(mRecorderCore.getSampleRate(), (short)mRecorderCore.getNumChannels(), (short)mRecorderCore.getBitsPerSample());
            // The canonical WAV header is 44 bytes, so an output holding no sample data counts as
            // failure.
            success = writer.getLength() > 44;
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public void clearPath() {
        FileUtils.deleteFiles(mTempPath);
    }

}
