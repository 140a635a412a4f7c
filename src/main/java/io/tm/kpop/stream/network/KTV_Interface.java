/*
 * Declares two Retrofit GET endpoints, a video list by channel and a text search, each returning
 * the raw JSON body as an Rx Observable.
 */
package io.tm.kpop.stream.network;

import com.google.gson.JsonObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface KTV_Interface {
    @GET("dataApi/videos")
    Observable<JsonObject> GetVideoList(
            @Query("channel_id") String channel_id,
            @Query("channel_type") String channel_type);

    @GET("dataApi/search")
    Observable<JsonObject> GetSearchList(
            @Query("q") String query);
}
