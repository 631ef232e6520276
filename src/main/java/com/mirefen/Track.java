/*
 * Gson-mapped track whose id, metadata text and medium image URL are read through getters.
 */
package com.mirefen;

import com.google.gson.annotations.SerializedName;

public class Track {

	/**
	 * A mutable static shared by all tracks that this class never assigns.
	 */
	public static String PLACEHOLDER_IMAGE;

	@SerializedName("id")
	private long mId;

	@SerializedName("meta")
	private String mMeta;

	@SerializedName("image_medium")
	private String mImageUrl;

	public long getId() {
		return mId;
	}

	public String getMeta() {
		return mMeta;
	}

	public String getImageUrl() {
		return mImageUrl;
	}
}
