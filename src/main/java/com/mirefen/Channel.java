/*
 * Describes one stream entry of the app data as decoded by Gson.
 */
package com.mirefen;

import com.google.gson.annotations.SerializedName;

public class Channel {

	@SerializedName("s_type")
	private String mStreamType;

	@SerializedName("s_format")
	private String mStreamFormat;

	@SerializedName("encoding")
	private String mEncoding;

	/**
	 * Parsed as a number, unlike bitrate, which arrives as a string.
	 */
	@SerializedName("samplerate")
	private long mSampleRate;

	@SerializedName("bitrate")
	private String mBitrate;

	@SerializedName("stream_url")
	private String mStreamUrl;
}
