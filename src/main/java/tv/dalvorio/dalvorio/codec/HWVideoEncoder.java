/*
 * Wraps an HWEncoder core that takes raw YUV420 frames and writes every encoded frame it reports
 * to a StreamWriter file. encode converts ARGB int pixels into mEncodeBuffer with
 * ColorTransWrapper and passes the bytes to the core. The core calls back onResult, which filters
 * frames, keeps a header copy and writes the data. forceSync and setSkipFrame make onResult drop
 * frames until a sync frame arrives. reopen continues output in a new file and writes the saved
 * header first.
 */
package tv.dalvorio.dalvorio.codec;

import android.media.MediaCodecInfo;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.utils.ResultListener;

public class HWVideoEncoder extends BaseVideoEncoder implements ResultListener<HWEncoder.FrameWrapper> {

	private final int frameWidth;
	private final int frameHeight;
	private final float frameRate;

	private StreamWriter writer;

	// internal buffer
	private byte[] mHeaderData = null;
	/**
	 * Holds one converted YUV420 frame. It is reused across encode calls, so it keeps its contents
	 * when encode is called without new pixels.
	 */
	private final byte[] mEncodeBuffer;
	private boolean isHeaderEnabled = false;
	/**
	 * Both flags make onResult drop non-sync frames. mForceSync clears itself at the first frame
	 * that passes, while mSkipFrame stays set until setSkipFrame(false).
	 */
	private AtomicBoolean mSkipFrame = new AtomicBoolean(false);
	private AtomicBoolean mForceSync = new AtomicBoolean(false);

	// for safety margin
	private boolean mMarchUntilSafetyMargin = false;

	private HWEncoder encoderCore;
	private ColorTransWrapper colorTrans;

	private ResultListener<HWEncoder.FrameWrapper> mWriteListener;
	public void setWriteListener(ResultListener<HWEncoder.FrameWrapper> listener) {
	    mWriteListener = listener;
	}

	public HWVideoEncoder(int width, int height, float frameRate, String outputFileName) {
		this.frameWidth = width;
		this.frameHeight = height;
		this.frameRate = frameRate;
		// Bytes per YUV420 frame are a full-size luma plane plus two quarter-size chroma planes.
		// For example, 640x480 gives 307200 * 3 / 2 = 460800.
		final int frameSize = frameWidth * frameHeight * 3 / 2;

		try {
			writer = new StreamWriter();
			writer.open(outputFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Must run before the switch below, which reads the core's color format.
		initEncoder();

		int transType;
		// TODO check more color format
		switch (encoderCore.getColorFormat()) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				transType = 0;
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			default:
				transType = 1;
				break;
		}
		mEncodeBuffer = new byte[frameSize];
		colorTrans = ColorTransWrapper.getInstance(BaseApplication.getInstance(),
			transType, width, height);
	}

	public HWVideoEncoder setHeaderEnabled(boolean enabled) {
		this.isHeaderEnabled = enabled;
		if (!this.isHeaderEnabled) {
			mHeaderData = null;
		}
		return this;
	}

	public void clearHeader() {
	    mHeaderData = null;
	}

	public String getOutputFileName() {
		return writer.getFileName();
	}

	protected void initEncoder() {
		encoderCore = new HWEncoder(frameWidth, frameHeight, frameRate);
		encoderCore.setOnFrameListener(this);
	}

	/**
	 * With headers enabled, the saved first frame is written before anything else, so the new file
	 * starts with it.
	 */
	public synchronized void reopen(String filename) throws IOException {
		writer.close();
		writer.open(filename);
		if (isHeaderEnabled) {
			writer.write(mHeaderData);
		}
	}

	public int getColorFormat() {
		return encoderCore.getColorFormat();
	}

	@Override
	public void start() {
		encoderCore.start();
	}

	public void marchUntilSafetyMargin(byte[] zeroes) throws IOException {
		if (!encoderCore.hasReachSafetyMargin()) {
			mMarchUntilSafetyMargin = true;
			// The &= keeps the flag false once stopMarch clears it or the core reports the margin
			// is reached. Each pass feeds one copy of the caller's buffer.
			while (mMarchUntilSafetyMargin &=
					!encoderCore.hasReachSafetyMargin()) {
				this.encodeNative(zeroes, 0, zeroes.length);
			}
		}
	}

	public void forceSync() {
		mForceSync.set(true);
	}

	public void stopMarch() {
		mMarchUntilSafetyMargin = false;
	}

	@Override
	public void onResult(HWEncoder.FrameWrapper result) {
		try {
			// A non-sync frame is dropped while either flag is set. The first frame that gets
			// through clears mForceSync.
			if ((mForceSync.get() && !result.isSync) ||
					(mSkipFrame.get() && !result.isSync)) {
				return;
			} else {
				mForceSync.set(false);
			}
			if (isHeaderEnabled) {
				// Only the first frame written after enabling or clearing becomes the header;
				// later frames leave it unchanged.
				if (mHeaderData == null) {
					mHeaderData = new byte[result.data.length];
					System.arraycopy(result.data, 0, mHeaderData, 0, mHeaderData.length);
				}
			}
			if (mWriteListener != null) {
				mWriteListener.onResult(result);
			}
			writer.write(result.data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public synchronized void setSkipFrame(boolean skipFrame) {
		mSkipFrame.set(skipFrame);
	}

	/**
	 *
	 * @param buffer data buffer
	 * @param frameIdx offset of the data in the buffer
	 * @param frameSize number of bytes to encode
	 */
	public synchronized void encodeNative(
		byte[] buffer, int frameIdx, int frameSize) throws IOException {

		encoderCore.encodeNative(buffer, frameIdx, frameSize);
	}

	/**
	 * flush all data from encoder core
	 */
	public synchronized void drainOutput() throws IOException {
		encoderCore.drainOutput();
	}

	public boolean isPrepared() {
		return encoderCore.isPrepared();
	}

	@Override
	public void encode(int[] buffer, int offset, int size, boolean flipRGB, boolean flip)
		throws IOException {
		// With size 0 or less no conversion happens, and the previously converted frame is encoded
		// again.
		if (size > 0) {
			colorTrans.transform(buffer, offset, size, mEncodeBuffer, flip, flipRGB);
		}

		final int frameSize = this.frameWidth * this.frameHeight * 3 / 2;
		encodeNative(mEncodeBuffer, 0, frameSize);
	}

	@Override
	public void encodeFinish() {

	}

	@Override
	public boolean isMuxed() {
		return false;
	}

	@Override
	public void forceRelease() {
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		encoderCore.release();
		colorTrans.destroy();
		colorTrans = null;
	}

}
