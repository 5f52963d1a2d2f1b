package com.prisanex.wallpix;

/**
 * Holds the "success" flag and "message" text of a server reply.
 */
class ApiResponse {
    @c.e.c.x.c_2("success")
    boolean success ;
    @c.e.c.x.c_2("message")
    String message;

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return success;
    }


}
