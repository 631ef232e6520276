package com.mirefen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Draws the playing sound as bars from the FFT data of android.media.audiofx.Visualizer. Where the
 * Visualizer can't be had (no record-audio permission), it stays blank.
 */
public class BarVisualizer extends View {

	private static final int BARS = 32;

	private final Paint mPaint = new Paint();

	private Visualizer mVisualizer;

	private byte[] mFft;

	public BarVisualizer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF3F51B5);
	}

	/**
	 * Follows the sound of the given audio session.
	 */
	public void setAudioSessionId(int audioSessionId) {
		release();
		try {
			mVisualizer = new Visualizer(audioSessionId);
			mVisualizer.setCaptureSize(128);
			mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				@Override
				public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
				}

				@Override
				public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
					mFft = fft;
					postInvalidate();
				}
			}, Visualizer.getMaxCaptureRate() / 2, false, true);
			mVisualizer.setEnabled(true);
		} catch (RuntimeException e) {
			Log.w(BarVisualizer.class.getSimpleName(), "No visualizer: " + e);
			release();
		}
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(INVISIBLE);
		mFft = null;
	}

	public void release() {
		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizer = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFft == null) {
			return;
		}
		float width = getWidth() / (float) BARS;
		int height = getHeight();
		// After the first two bytes, each bin is a (real, imaginary) byte pair.
		for (int i = 0; i < BARS && 3 + 2 * i < mFft.length; i++) {
			float magnitude = (float) Math.hypot(mFft[2 + 2 * i], mFft[3 + 2 * i]);
			float barHeight = Math.min(1f, magnitude / 128f) * height;
			canvas.drawRect(i * width + 1, height - barHeight, (i + 1) * width - 1, height, mPaint);
		}
	}
}
