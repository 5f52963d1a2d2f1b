/*
 * Declares a Retrofit multipart POST to e7upload.php that sends one file part plus file name,
 * title and uid text parts, returning an ApiResponse.
 */
package com.prisanex.wallpix;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

interface UploadApi {

    @retrofit2.http.Multipart
    @retrofit2.http.POST("e7upload.php")
    retrofit2.Call<ApiResponse> upload(
            @retrofit2.http.Part MultipartBody.Part fileToUpload,
            @retrofit2.http.Part("file") RequestBody fileName,
            @retrofit2.http.Part("title") RequestBody title,
            @retrofit2.http.Part("uid") RequestBody uid
    );
}
