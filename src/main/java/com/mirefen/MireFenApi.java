/*
 * Declares the Retrofit HTTP calls of the music-request service: paged track search, a form POST
 * that requests a track, and fetching widget settings for a server.
 */
package com.mirefen;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MireFenApi {

	/**
	 * The path fixes requestable=true and order=1, and Retrofit appends server, limit and offset
	 * as further query parameters.
	 */
	@GET("music/?requestable=true&order=1")
	Call<MusicResponse> getMusic(
			@Query("server") long serverId,
			@Query("limit") long limit,
			@Query("offset") long offset
	);

	/**
	 * Same listing with a search_q parameter added.
	 */
	@GET("music/?requestable=true&order=1")
	Call<MusicResponse> getMusic(
			@Query("server") long serverId,
			@Query("limit") long limit,
			@Query("offset") long offset,
			@Query("search_q") String query
	);

	/**
	 * Sends the fields form-encoded, and the Void result ignores any response body.
	 */
	@FormUrlEncoded
	@POST("track_requests/")
	Call<Void> requestMusic(
			@Field("server_id") long serverId,
			@Field("person") String person,
			@Field("message") String message,
			@Field("music_id") long musicId,
			@Field("ip_timeout") int ipTimeout,
			@Field("track_timeout") int trackTimeout
	);

	/**
	 * The server id fills the path segment.
	 */
	@GET("request_track_widget_settings/{server}/")
	Call<WidgetSettings> getWidgetSettings(@Path("server") long serverId);
}
