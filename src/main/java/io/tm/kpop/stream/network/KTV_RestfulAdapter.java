/*
 * Builds the shared OkHttp client and the Retrofit proxy used by the network layer. getClient
 * lazily creates one client with 30-second connect, write and read timeouts, header-level logging,
 * and an interceptor that adds a JSON Content-type header. getInterface wraps that client in a
 * Retrofit instance with RxJava call adapters and Gson conversion.
 */
package io.tm.kpop.stream.network;

import io.tm.kpop.stream.BaseApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class KTV_RestfulAdapter {
    /**
     * The field is public and non-final, so callers may change it. Endpoint paths such as
     * dataApi/videos resolve relative to it, which Retrofit requires to end with a slash.
     */
    public static String BASE_URL = "https://videos.example/youtube/";
    private static OkHttpClient client;

    /**
     * The value is in seconds, as makeOkHttpClient passes TimeUnit.SECONDS, and all three timeouts
     * share it.
     */
    public static final int TIMEOUT = 30;
    public static final int CONNECT_TIMEOUT = TIMEOUT;
    public static final int WRITE_TIMEOUT = TIMEOUT;
    public static final int READ_TIMEOUT = TIMEOUT;

    private static final class AddHeaderInterceptor implements Interceptor {
        public AddHeaderInterceptor() {

        }
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Rebuilds the request with the extra header and passes it down the chain, keeping the
            // headers already present.
            return chain.proceed(chain.request().newBuilder()
                    .addHeader("Content-type","application/json")
                    .build());

        }
    }


    static synchronized OkHttpClient makeOkHttpClient() {
        new PersistentCookieStore(BaseApplication.getInstance());

        // Logging interceptor
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // HEADERS logs request and response lines and headers but not bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        configureClient(builder);

        return builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addInterceptor(new AddHeaderInterceptor())
                .build();
    }

    public synchronized static OkHttpClient getClient(){
        // This method and makeOkHttpClient are both synchronized on the class, so concurrent first
        // calls still create only one client.
        if (client == null)
            client = makeOkHttpClient();
        return client;
    }

    /**
     * Builds a new Retrofit proxy on every call, reusing the shared client. BASE_URL is read each
     * time, so a changed BASE_URL applies from the next call.
     */
    public synchronized static KTV_Interface getInterface() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(getClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(KTV_Interface.class);
    }

    public static OkHttpClient.Builder configureClient(final OkHttpClient.Builder builder) {
        // Keeps the platform's default certificate and hostname verification.
        return builder;
    }
}
