/*
 * Builds a new Retrofit instance on every call, bound to a fixed base URL and using Gson to
 * convert JSON bodies.
 */
package com.prisanex.wallpix;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class UserApiClient {
    private static String baseUrl = "https://uploads.example/WallPix/Wusers/";
    static Retrofit createClient(){
        Retrofit.Builder builder =new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());
        return builder.build();
    }
}
