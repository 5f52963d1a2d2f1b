package com.prisanex.wallpix;

import g.b0;
import g.w;

interface UploadApi {

    /**
     * Sends fileToUpload plus the parts named file, title and uid to e7upload.php.
     */
    @i.y.i_2
    @i.y.l("e7upload.php")
    i.b_2<ApiResponse> upload(
            @i.y.n w.b_2 fileToUpload,
            @i.y.n("file") b0 txtDescription,
            @i.y.n("title") b0 textTitle,
            @i.y.n("uid") b0 uid
    );
}
