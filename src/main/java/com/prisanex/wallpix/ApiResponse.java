/*
 * Gson fills the two fields below from a server reply's "success" flag and "message" text, which
 * the getters then return.
 */
package com.prisanex.wallpix;

class ApiResponse {
    @com.google.gson.annotations.SerializedName("success")
    boolean success ;
    @com.google.gson.annotations.SerializedName("message")
    String message;

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return success;
    }


}
