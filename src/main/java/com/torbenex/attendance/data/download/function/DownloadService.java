package com.torbenex.attendance.data.download.function;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Download requests: the whole file, or one byte range of it.
 */
public interface DownloadService {

    @Streaming
    @GET
    Call<ResponseBody> normalDownload(@Url String url);

    @Streaming
    @GET
    Call<ResponseBody> rangeDownload(@Header("Range") String range, @Url String url);
}
