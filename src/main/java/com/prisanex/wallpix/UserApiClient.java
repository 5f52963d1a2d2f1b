package com.prisanex.wallpix;

import i.s;
import i.x.a.a;

class UserApiClient {
    private static String baseUrl = "https://uploads.example/WallPix/Wusers/";
    /**
     * Builds a new client bound to baseUrl on every call.
     */
    static s createClient(){
        s.b_2 builder =new s.b_2();
        builder.b(baseUrl);
        builder.a(a.f());
        return builder.d();
    }
}
