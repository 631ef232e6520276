package com.mirefen;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of MireFenApi.getMusic: the number of all matching tracks and this page's tracks.
 */
public class MusicResponse {

	@SerializedName("count")
	private int mCount;

	@SerializedName("results")
	private List<Track> mResult;

	public int getCount() {
		return mCount;
	}

	public List<Track> getResult() {
		return mResult;
	}
}
