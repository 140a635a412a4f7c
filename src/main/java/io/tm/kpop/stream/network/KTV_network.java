/*
 * Wraps the Rx calls of KTV_Interface into streams that emit a Pair of a success flag and a
 * payload instead of ending in error. Each request runs on the io scheduler and passes through
 * RxUtils.RetryWithDelay before mapping. A body with an items array gives true and that array, and
 * any other body gives false and its all text. Failures give false with the message from
 * getErrorMsg.
 */
package io.tm.kpop.stream.network;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.tm.kpop.stream.common.RxUtils;

import java.io.IOException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.schedulers.Schedulers;

public class KTV_network {
    /**
     * Returns the parsed error body for HTTP errors. Any other throwable, or a body that fails to
     * read or parse, gives null.
     */
    public static JsonObject getErrorJsonObject(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException error = (HttpException) throwable;
            try {
                // string() reads and closes the error body, so each response's body can be read
                // only once.
                String body = error.response().errorBody().string();
                return new GsonBuilder().setPrettyPrinting().create().fromJson(body, JsonElement.class).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the "all" field of an HTTP error body. Any other throwable, or a body that fails to
     * read or parse or has no "all", yields "Network Error".
     */
    public static String getErrorMsg(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException error = (HttpException) throwable;
            try {
                String body = error.response().errorBody().string();
                JsonObject object = new GsonBuilder().setPrettyPrinting().create().fromJson(body, JsonElement.class).getAsJsonObject();
                // A body without all makes get return null, and the resulting NullPointerException
                // lands in the catch, which gives the fallback.
                return object.get("all").getAsString();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        return "Network Error";
    }

    public static Observable<Pair<Boolean, Object>> getVideoList(String channel_id, String channel_type) throws Exception {
        // Empty or null arguments skip the request and emit false with an empty JsonObject, so the
        // payload in this case is neither an array nor a string.
        if(TextUtils.isEmpty(channel_id) || TextUtils.isEmpty(channel_type))
            return Observable.just(new Pair<>(false, new JsonObject()));
        return KTV_RestfulAdapter.getInterface()
                .GetVideoList(channel_id, channel_type)
                .retryWhen(new RxUtils.RetryWithDelay(2, 1000))
                .<Pair<Boolean, Object>>map(object -> {
                    // For example, a body with neither items nor all makes get("all") return null.
                    // The NullPointerException reaches onErrorResumeNext, and since it is not an
                    // HttpException the stream emits false with "Network Error".
                    if(object.has("items"))
                        return new Pair<>(true, object.getAsJsonArray("items"));
                    else
                        return new Pair<>(false, object.get("all").getAsString());
                })
                .onErrorResumeNext(throwable -> {
                    throwable.printStackTrace();
                    Log.i("TESTTEST", throwable.toString());
                    return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
                })
                .subscribeOn(Schedulers.io());
    }

    public static Observable<Pair<Boolean, Object>> getSearchList(String query) throws Exception {
        // Uses the same pipeline as getVideoList with a single q parameter. An empty query returns
        // false with an empty JsonObject without calling the server.
        if(TextUtils.isEmpty(query))
            return Observable.just(new Pair<>(false, new JsonObject()));
        return KTV_RestfulAdapter.getInterface()
                .GetSearchList(query)
                .retryWhen(new RxUtils.RetryWithDelay(2, 1000))
                .<Pair<Boolean, Object>>map(object -> {
                    if(object.has("items"))
                        return new Pair<>(true, object.getAsJsonArray("items"));
                    else
                        return new Pair<>(false, object.get("all").getAsString());
                })
                .onErrorResumeNext(throwable -> {
                    throwable.printStackTrace();
                    Log.i("TESTTEST", throwable.toString());
                    return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
                })
                .subscribeOn(Schedulers.io());
    }
}
