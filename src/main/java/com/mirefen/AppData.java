/*
 * Holds app configuration that Gson decodes from JSON, with each SerializedName annotation mapping
 * a snake_case key onto a private field.
 */
package com.mirefen;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppData {

	/**
	 * Starts at 1 and keeps that value when the JSON has no server_id key, because Gson builds the
	 * object with its no-argument constructor.
	 */
	@SerializedName("server_id")
	private long mServerId = 1;

	@SerializedName("title")
	private String mTitle;

	@SerializedName("description")
	private String mDescription;

	@SerializedName("url")
	private String mUrl;

	@SerializedName("logo_url")
	private String mLogoUrl;

	@SerializedName("api_url")
	private String mApiUrl;

	@SerializedName("history_url")
	private String mHistoryUrl;

	@SerializedName("channels")
	private List<Channel> mChannels;

	/**
	 * Typed as Object, so Gson stores whatever JSON value arrives here.
	 */
	@SerializedName("flag")
	private Object mFlag;
}
