/*
 * Wraps one object-storage client for putting, getting and checking objects in named buckets.
 * getInstance builds the client on the first call and hands the same instance to every later
 * caller. Each operation builds a request for a bucket and object key and runs it asynchronously,
 * so outcomes arrive only through the callback passed in, and the methods themselves return
 * nothing. The three constants name the buckets callers pass as the bucket argument.
 */
package org.garlevel.tournament.util;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;

public class OSSUtil {

    public static final String BUCKET_PUBLIC = "garlevel-public";
    public static final String BUCKET_ICONS = "garlevel-icons";
    public static final String BUCKET_CARDS = "garlevel-cards";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static OSSUtil instance;

    private OSS oss;

    /**
     * The constructor is private, so callers must go through getInstance. The endpoint text is
     * passed through ServerSetting.ossEndpoint before the client is built.
     */
    private OSSUtil(Context context) {
        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        oss = new OSSClient(context, ServerSetting.ossEndpoint("http://oss-cn-qingdao.aliyuncs.com"), credentialProvider);
    }

    public void uploadFile(String bucket, String object, File file, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        // Uploads from the file's path, so the file must still exist when the asynchronous put
        // reads it.
        PutObjectRequest put = new PutObjectRequest(bucket, object, file.getPath());
        oss.asyncPutObject(put, callback);
    }

    public void uploadFile(String bucket, String object, File file, OSSProgressCallback<PutObjectRequest> progressCallback,
                           OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        PutObjectRequest put = new PutObjectRequest(bucket, object, file.getPath());
        // The progress callback is attached to the request before it is queued, so progress
        // updates cover the whole upload.
        put.setProgressCallback(progressCallback);
        oss.asyncPutObject(put, callback);
    }

    public void uploadData(String bucket, String object, byte[] data, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        // Sends the byte array already in memory; no file on disk is involved.
        PutObjectRequest put = new PutObjectRequest(bucket, object, data);
        oss.asyncPutObject(put, callback);
    }

    public void downloadData(String bucket, String object, OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        GetObjectRequest get = new GetObjectRequest(bucket, object);
        oss.asyncGetObject(get, callback);
    }

    public void queryHead(String bucket, String object, OSSCompletedCallback<HeadObjectRequest, HeadObjectResult> callback) {
        HeadObjectRequest head = new HeadObjectRequest(bucket, object);
        // A head request returns the object's metadata without its body, so callers can check
        // existence or size cheaply.
        oss.asyncHeadObject(head, callback);
    }

    public static OSSUtil getInstance(Context context) {
        // Only the context from the first call builds the client; contexts passed on later calls
        // are ignored.
        if (instance == null) {
            instance = new OSSUtil(context);
        }
        return instance;
    }
}
