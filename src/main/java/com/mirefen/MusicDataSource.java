/*
 * Feeds the Paging library positional pages of tracks for one server, fetched through MireFenApi
 * with the current search text. loadInitial fetches from offset 0 and reports the total count, and
 * loadRange fetches later spans by start position. Both load asynchronously through Retrofit
 * enqueue. loadInitial also publishes a page count through LiveData.
 */
package com.mirefen;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.PositionalDataSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MusicDataSource extends PositionalDataSource<Track> {

	private final MireFenApi mApiProvider;

	private final long mServerId;

	private MutableLiveData<Integer> mTotalPages;

	/**
	 * Empty by default and sent as search_q on every load.
	 */
	private String mQuery = "";

	public MusicDataSource(MireFenApi apiProvider, long serverId) {
		mApiProvider = apiProvider;
		mServerId = serverId;

		mTotalPages = new MutableLiveData<>();
	}

	public MutableLiveData<Integer> getTotalPages() {
		return mTotalPages;
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams params,
							@NonNull final LoadInitialCallback<Track> callback) {
		Call<MusicResponse> call = mApiProvider.getMusic(mServerId, params.requestedLoadSize, 0, mQuery);

		call.enqueue(new Callback<MusicResponse>() {
			@Override
			public void onResponse(Call<MusicResponse> call, Response<MusicResponse> response) {
				MusicResponse body = response.body();
				if (body == null) {
					// A null body, as with an error status, goes to onFailure with an
					// HttpException built from the response.
					onFailure(call, new HttpException(response));
					return;
				}
				// Assumes twelve tracks per page: a count of 25 gives ceil(25/12) = 3 pages.
				// postValue works from any thread.
				mTotalPages.postValue((int) Math.ceil((double) body.getCount() / 12));
				// Position 0 and the total count tell the pager where this data sits and how long
				// the whole list is.
				callback.onResult(body.getResult(), 0, body.getCount());
			}

			@Override
			public void onFailure(Call<MusicResponse> call, Throwable t) {
				Log.e(MusicDataSource.class.getSimpleName(), t.getMessage());
			}
		});
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params,
						  @NonNull final LoadRangeCallback<Track> callback) {
		// The offset is the absolute start position the pager asks for, and the limit is its span
		// size.
		Call<MusicResponse> call = mApiProvider.getMusic(
				mServerId, params.loadSize, params.startPosition, mQuery
		);

		call.enqueue(new Callback<MusicResponse>() {
			@Override
			public void onResponse(Call<MusicResponse> call, Response<MusicResponse> response) {
				MusicResponse body = response.body();
				if (body == null) {
					onFailure(call, new HttpException(response));
					return;
				}
				callback.onResult(body.getResult());
			}

			@Override
			public void onFailure(Call<MusicResponse> call, Throwable t) {
				Log.e(MusicDataSource.class.getSimpleName(), t.getMessage());
			}
		});
	}

	/**
	 * Affects only loads issued after this call, and pages already loaded are not refetched here.
	 */
	public void setQuery(String query) {
		mQuery = query;
	}
}
