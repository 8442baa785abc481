/*
 * Encodes ARGB frames to H.264 by driving a MediaCodec directly in synchronous mode through its
 * input and output buffer arrays, and writes each encoded buffer to a StreamWriter file. The
 * constructor opens the file, picks a non-banned encoder and color format, configures the codec
 * and builds a matching ColorTransWrapper. encode converts pixels to YUV and calls encodeNative,
 * which queues one input buffer stamped from the frame index and then pulls output into the file.
 * A negative size ends the stream: the codec is drained and released, and every later call returns
 * at once.
 */
package tv.dalvorio.dalvorio.codec;

import android.content.res.Resources;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;

public class HWVideoEncoderBac extends BaseVideoEncoder {
	private final static String TAG = "HWEncoder";

    private static final String VP8_MIME = "video/x-vnd.on2.vp8";
    private static final String VPX_ENCODER_NAME = "OMX.google.vp8.encoder";
    private static final String VPX_DECODER_NAME = "OMX.google.vpx.decoder";

	private static final String H264_MIME = "video/avc";
	private static final String MP4_MIME = "video/mp4v-es"; // mpeg4 visual simple profile
	private static final String HW_AVC_ENCODER_NAME= "OMX.qcom.video.encoder.avc";
	private static final String AVC_ENCODER_NAME= "OMX.google.h264.encoder";

    private static final String BASIC_IVF = "video_176x144_vp8_basic.ivf";

	private StreamWriter mWriter;

	private int mFrameWidth;
	private int mFrameHeight;
	private float mFrameRate;
	private String mOutputFilename;


	// internal buffer
	private final byte[] mFlushBuffer;
	/**
	 * One YUV420 frame of width*height*3/2 bytes, filled by the color transform on each encode.
	 * mFlushBuffer, by contrast, is never written, so it stays all zeros.
	 */
	private final byte[] mEncodeBuffer;

	private Resources mResources;

	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private static final String MIME_TYPE = H264_MIME;
	/**
	 * Used as the wait for both input and output dequeues.
	 */
	private static final long DEFAULT_TIMEOUT_US = 50000; // 50ms
	private int mFrameIndex = 0;
	private MediaCodec mEncoder;
	private int mFrameSize;
	private int mColorFormat = -1;
	private ColorTransWrapper mColorTrans;

	/**
	 * Set by start, which encodeNative also calls on first use, so calling start beforehand is
	 * optional.
	 */
	boolean started = false;
	private boolean stopped = false;

	private ByteBuffer[] mInputBuffers;
	private ByteBuffer[] mOutputBuffers;

	protected HWVideoEncoderBac(int width, int height, float frameRate, String outputFilename) {
		this.mFrameWidth = width;
		this.mFrameHeight = height;
		this.mFrameRate = frameRate;
		this.mOutputFilename = outputFilename;

		int frameSize = this.mFrameWidth * this.mFrameHeight * 3 / 2;
		this.mFrameSize = frameSize;
		mFlushBuffer = new byte[frameSize];

		try {
			// A file that cannot be opened aborts construction with a RuntimeException.
			mWriter = new StreamWriter().open(mOutputFilename);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		createEncoder();
		// createEncoder must run first, because getMediaFormat reads the mColorFormat it sets.
		mEncoder.configure(getMediaFormat(), null, null,
			MediaCodec.CONFIGURE_FLAG_ENCODE);

		int transType;
		// TODO check more color format
		switch (mColorFormat) {
			// Both branches allocate the same size; only the transform type differs, 0 for planar
			// and 1 for everything else.
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				mEncodeBuffer = new byte[frameSize];
				transType = 0;
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			default:
				mEncodeBuffer = new byte[frameSize];
				transType = 1;
				break;
		}
		mColorTrans = ColorTransWrapper.getInstance(BaseApplication.getInstance(),
			transType, width, height);
	}

	private void createEncoder() {
		MediaCodecInfo codecInfo = selectCodec(MIME_TYPE);

		// When no usable codec is listed, semi-planar is assumed and the platform picks an encoder
		// by MIME type.
		mColorFormat = codecInfo != null ? selectColorFormat(codecInfo, MIME_TYPE)
			: MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

		try {
			mEncoder = codecInfo != null ? MediaCodec.createByCodecName(codecInfo.getName())
				: MediaCodec.createEncoderByType(MIME_TYPE);
		} catch (IOException e) {
			e.printStackTrace();
			// If creating the named codec fails, the MIME-type lookup is tried before giving up
			// with a RuntimeException.
			try {
				mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
			} catch (IOException e2) {
				e2.printStackTrace();
				throw new RuntimeException(e2);
			}
		}
	}

	private MediaFormat getMediaFormat() {
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mFrameWidth,
			mFrameHeight);

		// Fixed settings: 3,000,000 bit/s, a frame-rate key of 30 whatever mFrameRate is, and a
		// sync frame every second.
		format.setInteger(MediaFormat.KEY_BIT_RATE, 3000000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

		return format;
	}

	/**
	 * Returns the first codec capable of encoding the specified MIME type, or null if no match was
	 * found.
	 */
	private static MediaCodecInfo selectCodec(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		// Codecs are scanned in MediaCodecList order. The first encoder that lists the type and is
		// not banned by DalvorioUtils wins, and a banned one only moves the scan on.
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder()) {
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					if (!DalvorioUtils.isEncoderBanned(codecInfo.getName())) {
						return codecInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns a color format that is supported by the codec and by this code. If no match is
	 * found, YUV420 semi-planar is returned.
	 */
	private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
		try {
			MediaCodecInfo.CodecCapabilities capabilities = codecInfo
				.getCapabilitiesForType(mimeType);
			// Takes the first format, in the codec's own order, that DalvorioUtils accepts.
			for (int colorFormat : capabilities.colorFormats) {
				if (DalvorioUtils.isColorFormatSupported(colorFormat)) {
					return colorFormat;
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// FIXME compatibility
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	}

	private int getColorFormat(String mimeType) {
		int matchedFormat = 0;
		MediaCodecInfo codecInfo = selectCodec(mimeType);
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo
			.getCapabilitiesForType(mimeType);
		// Stops at the first of the six listed YUV420 formats, logs each other format it passes,
		// and returns 0 if none match.
		for (int i = 0; i < capabilities.colorFormats.length && matchedFormat == 0; i++) {
			int format = capabilities.colorFormats[i];
			switch (format) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
					matchedFormat = format;
					break;
				default:
					Log.e("color format", "Unsupported color format " + format);
					break;
			}
		}
		return matchedFormat;
	}

	@Override
	public void start() {
		// Repeated calls do nothing. The buffer arrays are fetched only after the codec has
		// started.
		if (!started) {
			mEncoder.start();
			mInputBuffers = mEncoder.getInputBuffers();
			mOutputBuffers = mEncoder.getOutputBuffers();
			started = true;
		}
	}

	public void encode(int[] buffer, int offset, int size, boolean flipRGB, boolean flip,
		boolean flushTail) throws IOException {
		if (size > 0) {
			mColorTrans.transform(buffer, offset, size, mEncodeBuffer, flip, flipRGB);
		}

		// The zero-filled flush frame goes in first with its output discarded, then the real
		// frame. Both byte counts come from the pixel count, e.g. 307200 pixels gives 460800
		// bytes.
		if (flushTail) {
			encodeNative(mFlushBuffer, 0, size * 3 / 2, true);
		}

		encodeNative(mEncodeBuffer, 0, size * 3 / 2, false);
	}

	@Override
	public void encode(int[] buffer, int offset, int size, boolean flipRGB, boolean flip)
		throws IOException {
		encode(buffer, offset, size, flipRGB, flip, false);

	}

	/**
	 * @param toWrite data to encode
	 * @param offset offset passed to the codec input buffer
	 * @param frameSize number of bytes to encode; negative signals end of stream
	 * @param discardOutput
	 *        true: drop the output generated by the codec instead of writing it
	 */
	private synchronized void encodeNative(byte[] toWrite, int offset, int frameSize, boolean discardOutput)
		throws IOException {

		if (stopped) {
			return;
		}

		// A negative size marks end of stream. stopped stays true afterwards, so the check above
		// makes every later call return immediately.
		final boolean encodeInputEOS = frameSize < 0;
		boolean encodeOutputEOS = false;
		stopped |= encodeInputEOS;

		// At end of stream an empty EOS-flagged input is queued. Draining below stops at the
		// first EOS-flagged output or at the first 50 ms timeout.
		if (!stopped || encodeInputEOS) {
			if (!started) {
				start();
			}

			// wait for an input buffer, retrying while the codec is busy
			int inputBufIndex;
			boolean inputGot;
			// Retries every 50 ms while no input buffer is free. Any other negative index leaves
			// the loop and the frame is simply not queued.
			do {
				inputGot = true;
				try {
					inputBufIndex = mEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
				} catch (IllegalStateException e) {
					// recreate encoder
					mEncoder.stop();
					mEncoder.release();
					createEncoder();
					mEncoder.configure(getMediaFormat(), null, null,
							MediaCodec.CONFIGURE_FLAG_ENCODE);
					mEncoder.start();
					mInputBuffers = mEncoder.getInputBuffers();
					mOutputBuffers = mEncoder.getOutputBuffers();
					e.printStackTrace();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					return;
				}
				if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					inputGot = false;
				}
				if (!inputGot) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (!inputGot);
			if (inputBufIndex >= 0) {
				ByteBuffer inputBuffer = mInputBuffers[inputBufIndex];
				inputBuffer.clear();
				// put copies the whole array into the codec buffer; offset and frameSize only go
				// to queueInputBuffer.
				inputBuffer.put(toWrite);
				inputBuffer.rewind();

				// The timestamp is the frame index over the frame rate in microseconds. For
				// example, frame 3 at 30 fps gives 3 * 1000000 / 30 = 100000.
				int presentationTimeUs = (int) (mFrameIndex * 1000000L / mFrameRate);
				// The end-of-stream input is queued empty, with only the EOS flag.
				mEncoder.queueInputBuffer(inputBufIndex, offset, stopped ? 0 : frameSize,
						presentationTimeUs, stopped ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				mFrameIndex++;
			}
		}

		// Get output from the encoder and write it to the file.
		boolean timedOut[] = {false};
		if (stopped) {
			// dequeueOutput returns true on the EOS buffer or on the first timeout, because
			// stopEnqueue is true, so this loop always ends before the codec is stopped and
			// released.
			while (!encodeOutputEOS) {
				encodeOutputEOS = dequeueOutput(true, timedOut, false);
			}
			mEncoder.stop();
			mEncoder.release();
		} else {
			// Repeats only while dequeueOutput times out, sleeping 50 ms between tries. One
			// buffer, or one buffer-array change, ends the loop, so each call moves at most one
			// output buffer to the file.
			do {
				timedOut[0] = false;
				try {
					dequeueOutput(false, timedOut, discardOutput);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					timedOut[0] = true;
					// recreate encoder
					mEncoder.stop();
					mEncoder.release();
					createEncoder();
					mEncoder.configure(getMediaFormat(), null, null,
							MediaCodec.CONFIGURE_FLAG_ENCODE);
					mEncoder.start();
					mInputBuffers = mEncoder.getInputBuffers();
					mOutputBuffers = mEncoder.getOutputBuffers();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					return;
				}
				if (timedOut[0]) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (timedOut[0]);
		}
	}

	/**
	 * flag[0] is set only on a timeout, and callers reset it. The return value is true for an
	 * EOS-flagged buffer, or for a timeout when stopEnqueue is set.
	 */
	private boolean dequeueOutput(boolean stopEnqueue, boolean[] flag, boolean ignoreFrameWrite) throws IOException {
		boolean outputEOS = false;
		int outputBufIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, DEFAULT_TIMEOUT_US);
		if (outputBufIndex >= 0) {
			// The bytes are copied out because the buffer goes back to the codec right after.
			byte[] data = new byte[mBufferInfo.size];
			ByteBuffer outputBuffer = mOutputBuffers[outputBufIndex];
			outputBuffer.rewind();
			outputBuffer.get(data, 0, mBufferInfo.size);

			// The EOS buffer's contents are never written to the file.
			if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				outputEOS = true;
			} else if (!ignoreFrameWrite) {
				mWriter.write(data);
			}
			mEncoder.releaseOutputBuffer(outputBufIndex, false);
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			mOutputBuffers = mEncoder.getOutputBuffers();
		} else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			flag[0] = true;
			if (stopEnqueue) {
				outputEOS = true;
			}
		}
		return outputEOS;
	}

	@Override
	public boolean isMuxed() {
		return false;
	}

	@Override
	public void forceRelease() {
		// stop and release are guarded separately, so a failing stop still lets release run. The
		// field is nulled even if both throw.
		if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
			    mEncoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
			mEncoder = null;
		}
		if (mWriter != null) {
			try {
				mWriter.close();
				mWriter = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mColorTrans.destroy();
		mColorTrans = null;
	}

    @Override
    public void encodeFinish() {

    }
}
