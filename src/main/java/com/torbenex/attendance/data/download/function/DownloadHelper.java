/*
 * Downloads one URL in parallel HTTP range requests using Retrofit and RxJava. downloadDispatcher
 * calls prepare to learn the length and set up the .tmp file and the binary .lmf record, then runs
 * one downloadPart per part on the io scheduler. Each part writes into its own region of the .tmp
 * file and moves its start in the record after every chunk. Chunk lengths are summed into
 * DownloadStatus progress; when all parts finish, the .tmp is renamed and the record deleted.
 * prepare, readTotal, readRange and downloadPart share one record layout: a long total, then a
 * start and an end long per part.
 */
package com.torbenex.attendance.data.download.function;

import com.torbenex.attendance.data.download.AppConfig;
import com.torbenex.attendance.data.download.NetConst;
import com.torbenex.attendance.data.download.NetHelper;
import com.torbenex.attendance.data.download.NetworkException;
import com.torbenex.attendance.data.download.entity.DownloadStatus;
import com.torbenex.attendance.network.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Multi-thread range download. The file is split into up to maxThreads parts that are written
 * into a temporary file; a record file keeps where each part has got to, so an interrupted
 * download resumes, and a failed part is retried up to maxRetryCount times. The temporary file
 * becomes the real one when every part is done.
 */
public class DownloadHelper {
    private static final String TMP_SUFFIX = ".tmp";
    private static final String LMF_SUFFIX = ".lmf";
    /**
     * Read buffer size for each part's stream; one chunk, and so one record update, is at most
     * this many bytes.
     */
    private static final int BUFFER = 8192;

    private String defaultSavePath;
    private Retrofit retrofit;
    /**
     * Number of parts; it also fixes the record length, so changing it between runs makes prepare
     * discard an existing record and start over.
     */
    private int maxThreads = 3;
    /**
     * Passed to retry(), so a part runs at most maxRetryCount + 1 times, each rerun rereading its
     * start from the record.
     */
    private int maxRetryCount = 3;

    public void setDefaultSavePath(String defaultSavePath) {
        this.defaultSavePath = defaultSavePath;
    }

    public void setRetrofit(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * The saved file, the temporary file and the record file, in the default save path.
     */
    public String[] getRealFilePaths(String url, String saveName) {
        // Passes a null save path, so the default save path or the configured download path is
        // used.
        return realFilePaths(saveName, null);
    }

    private String[] realFilePaths(String saveName, String savePath) {
        if (savePath == null) {
            savePath = defaultSavePath != null ? defaultSavePath : AppConfig.getInstance().getDownloadPath();
        }
        String path = new File(savePath, saveName).getAbsolutePath();
        // For saveName a.apk in /dl this gives /dl/a.apk, /dl/a.apk.tmp and /dl/a.apk.lmf.
        return new String[]{path, path + TMP_SUFFIX, path + LMF_SUFFIX};
    }

    /**
     * Emits the bytes downloaded so far; the completed status comes only once the file is in
     * place.
     */
    public Observable<DownloadStatus> downloadDispatcher(final String url, final String saveName, final String savePath) {
        // Deferred so that the paths, the service and maxThreads are read at each subscription and
        // prepare's request runs only then; subscribing again resumes from the record.
        return Observable.defer(new Func0<Observable<DownloadStatus>>() {
            @Override
            public Observable<DownloadStatus> call() {
                final String[] paths = realFilePaths(saveName, savePath);
                final File file = new File(paths[0]);
                final File tmp = new File(paths[1]);
                final File lmf = new File(paths[2]);
                final DownloadService service = (retrofit != null ? retrofit : ServerUtils.getRetrofit()).create(DownloadService.class);
                try {
                    final long total = prepare(service, url, file, tmp, lmf);
                    if (total < 0) {
                        // Already complete: one finished status sized from the existing file, and
                        // no parts run.
                        return Observable.just(new DownloadStatus(file.length(), file.length()));
                    }
                    // Starts from the total and subtracts what each part still has to fetch. With
                    // a fresh record the remainders add up to the total, so done is 0; if part
                    // 0-332 has reached 100, it has 233 left and done is 100.
                    long done = total;
                    for (int i = 0; i < maxThreads; i++) {
                        long[] range = readRange(lmf, i);
                        // A finished part has start = end + 1, which gives 0.
                        done -= Math.max(0, range[1] - range[0] + 1);
                    }
                    // A failed part does not stop the others, so a later call has the most to resume from.
                    return Observable.mergeDelayError(Observable.range(0, maxThreads).map(new Func1<Integer, Observable<Long>>() {
                        @Override
                        public Observable<Long> call(Integer index) {
                            // Each part subscribes on an io thread; retry resubscribes the same
                            // part, which resumes from the start the record holds.
                            return downloadPart(service, url, tmp, lmf, index).subscribeOn(Schedulers.io()).retry(maxRetryCount);
                        }
                    })).scan(done, new Func2<Long, Long, Long>() {
                        // Running sum of chunk lengths seeded with done; scan emits the seed
                        // first, so the subscriber sees the resumed amount at once.
                        @Override
                        public Long call(Long sum, Long len) {
                            return sum + len;
                        }
                    }).filter(new Func1<Long, Boolean>() {
                        @Override
                        public Boolean call(Long size) {
                            // Only partial sizes pass. The status equal to the total is left to
                            // the rename step, so it never arrives before the file is in place.
                            return size < total;
                        }
                    }).map(new Func1<Long, DownloadStatus>() {
                        @Override
                        public DownloadStatus call(Long size) {
                            return new DownloadStatus(size, total);
                        }
                    }).concatWith(Observable.defer(new Func0<Observable<DownloadStatus>>() {
                        @Override
                        public Observable<DownloadStatus> call() {
                            // Runs only after every part completes; if a part fails for good,
                            // mergeDelayError ends in an error and the .tmp and record stay for a
                            // later resume.
                            if (!tmp.renameTo(file)) {
                                return Observable.error(new IOException("无法保存文件:" + file));
                            }
                            // The record goes only after the rename, because prepare treats a
                            // full-length file without a record as done.
                            lmf.delete();
                            return Observable.just(new DownloadStatus(total, total));
                        }
                    })).onBackpressureLatest();
                } catch (IOException e) {
                    // Errors from prepare or from reading the record reach the subscriber as
                    // onError instead of being thrown out of defer.
                    return Observable.error(e);
                }
            }
        });
    }

    /**
     * Reads the length and writes a fresh record unless one for this length is there already.
     * Returns -1 when the saved file is already complete.
     */
    private long prepare(DownloadService service, String url, File file, File tmp, File lmf) throws IOException {
        // The open range asks for the whole file only to learn its length and check that ranges
        // work; the body is closed unread.
        Response<ResponseBody> response = service.rangeDownload("bytes=0-", url).execute();
        if (!response.isSuccessful()) {
            throw new NetworkException(NetConst.SERVER_ERROR, "[" + response.code() + "]网络貌似出了点状况").setResponseCode(response.code()).setRequestUrl(url);
        }
        long total = response.body().contentLength();
        NetHelper.close(response.body());
        // A 200 reply means ranges are ignored, and a non-positive length means the size is
        // unknown, so both stop the download.
        if (response.code() != 206 || total <= 0) {
            throw new IOException("服务器不支持分段下载");
        }
        if (file.exists() && file.length() == total && !lmf.exists()) {
            return -1;
        }
        // Resume needs the .tmp, a record of exactly 8 + 16 bytes per part and the same total; for
        // 3 parts that is 56 bytes. Any mismatch, such as a changed size on the server, falls
        // through to a fresh start.
        if (tmp.exists() && lmf.length() == 8 + maxThreads * 16L && readTotal(lmf) == total) {
            return total;
        }
        File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("文件夹创建失败:" + parent.getAbsolutePath());
        }
        // Integer split, with the last part taking the remainder: for total 1000 and 3 parts, size
        // is 333 and the ranges are 0-332, 333-665 and 666-999.
        long size = total / maxThreads;
        try (RandomAccessFile t = new RandomAccessFile(tmp, "rw"); RandomAccessFile rec = new RandomAccessFile(lmf, "rw")) {
            // The .tmp is sized to the full length up front, so every part can seek to its own
            // offset.
            t.setLength(total);
            // Truncating first ensures no ranges from an older record survive.
            rec.setLength(0);
            rec.writeLong(total);
            for (int i = 0; i < maxThreads; i++) {
                rec.writeLong(i * size);
                rec.writeLong(i == maxThreads - 1 ? total - 1 : (i + 1) * size - 1);
            }
        }
        return total;
    }

    private static long readTotal(File lmf) throws IOException {
        try (RandomAccessFile rec = new RandomAccessFile(lmf, "r")) {
            return rec.readLong();
        }
    }

    private static long[] readRange(File lmf, int index) throws IOException {
        try (RandomAccessFile rec = new RandomAccessFile(lmf, "r")) {
            // Skips the leading total and 16 bytes per earlier part; part 2 starts at offset 40.
            rec.seek(8 + index * 16L);
            return new long[]{rec.readLong(), rec.readLong()};
        }
    }

    /**
     * Fetches what is left of one part and emits each chunk's length; the record follows every
     * chunk, so a retry or a later call starts where this one stopped.
     */
    private Observable<Long> downloadPart(final DownloadService service, final String url, final File tmp, final File lmf, final int index) {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                InputStream in = null;
                RandomAccessFile out = null;
                RandomAccessFile rec = null;
                try {
                    long[] range = readRange(lmf, index);
                    long start = range[0];
                    long end = range[1];
                    // A start past the end means the part is already finished, so it completes
                    // without a request.
                    if (start <= end) {
                        Response<ResponseBody> response = service.rangeDownload("bytes=" + start + "-" + end, url).execute();
                        // Any reply but 206 would not start at the requested offset, and its bytes
                        // would land in the wrong place.
                        if (response.code() != 206) {
                            throw new IOException("[" + response.code() + "]分段下载失败");
                        }
                        in = response.body().byteStream();
                        out = new RandomAccessFile(tmp, "rw");
                        rec = new RandomAccessFile(lmf, "rw");
                        out.seek(start);
                        byte[] buffer = new byte[BUFFER];
                        int len;
                        while (start <= end && !subscriber.isUnsubscribed() && (len = in.read(buffer)) != -1) {
                            // Clips the chunk to what the part still needs, so a server sending
                            // more than asked cannot spill into the next part's region.
                            len = (int) Math.min(len, end - start + 1);
                            out.write(buffer, 0, len);
                            start += len;
                            // Only the start long is rewritten, after the bytes are written, so
                            // the record never marks bytes as done before they are in the .tmp
                            // file.
                            rec.seek(8 + index * 16L);
                            rec.writeLong(start);
                            subscriber.onNext((long) len);
                        }
                        // The stream ended or the subscriber left before the end; the error
                        // triggers retry, which resumes from the recorded start.
                        if (start <= end) {
                            throw new IOException("不完整的数据包");
                        }
                    }
                    // Closing before onCompleted releases the .tmp handles before the last
                    // completion leads to the rename.
                    NetHelper.close(in, out, rec);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    // Any failure, including a request exception, goes to onError so that retry
                    // and mergeDelayError can act on it.
                    subscriber.onError(e);
                } finally {
                    NetHelper.close(in, out, rec);
                }
            }
        });
    }
}
