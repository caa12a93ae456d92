package org.garlevel.tournament.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.HttpStub;
import stubs.SmsService;

@RunWith(RobolectricTestRunner.class)
public class OSSUtilTest {
    private HttpStub server;

    @Before
    public void startServer() throws Exception {
        server = new HttpStub("127.0.0.1", ServerSetting.HTTP_PORT, new SmsService());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Completes with the result, or with the failure. */
    private static <R extends com.alibaba.sdk.android.oss.model.OSSRequest, T extends com.alibaba.sdk.android.oss.model.OSSResult> OSSCompletedCallback<R, T> into(final CompletableFuture<T> future) {
        return new OSSCompletedCallback<R, T>() {
            @Override
            public void onSuccess(R request, T result) {
                future.complete(result);
            }

            @Override
            public void onFailure(R request, ClientException client, ServiceException service) {
                future.completeExceptionally(client != null ? client : service);
            }
        };
    }

    @Test
    public void uploadedObjectComesBackWithItsDigest() throws Exception {
        OSSUtil oss = OSSUtil.getInstance(RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "7.png");
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // i * 31 is cut down to a byte, so the data is not constant; for example, i = 9 gives
            // 279, which is stored as 23.
            data[i] = (byte) (i * 31);
        }
        // The bytes are written to the file before the upload, because uploadFile is given the
        // file itself.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        CompletableFuture<PutObjectResult> put = new CompletableFuture<>();
        // The type arguments are explicit because the request type cannot be inferred from the
        // future.
        oss.uploadFile(OSSUtil.BUCKET_ICONS, "7.png", file, OSSUtilTest.<PutObjectRequest, PutObjectResult>into(put));
        assertNotNull(put.get(20, TimeUnit.SECONDS));
        // The upload is checked against the bytes the server stored, not only by the success
        // callback.
        assertArrayEquals(data, server.getObject(OSSUtil.BUCKET_ICONS, "7.png"));

        CompletableFuture<GetObjectResult> get = new CompletableFuture<>();
        oss.downloadData(OSSUtil.BUCKET_ICONS, "7.png", OSSUtilTest.<GetObjectRequest, GetObjectResult>into(get));
        GetObjectResult got = get.get(20, TimeUnit.SECONDS);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = got.getObjectContent();
        // Reads the body one byte at a time until read returns -1.
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        assertArrayEquals(data, body.toByteArray());
        // NO_WRAP leaves out the line break that Android's default Base64 adds, which would
        // otherwise break the comparison with the metadata value.
        String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data), Base64.NO_WRAP);
        assertEquals(md5, got.getMetadata().getContentMD5());

        CompletableFuture<HeadObjectResult> head = new CompletableFuture<>();
        oss.queryHead(OSSUtil.BUCKET_ICONS, "7.png", OSSUtilTest.<HeadObjectRequest, HeadObjectResult>into(head));
        assertEquals(md5, head.get(20, TimeUnit.SECONDS).getMetadata().getContentMD5());

        CompletableFuture<HeadObjectResult> missing = new CompletableFuture<>();
        // 8.png was never uploaded.
        oss.queryHead(OSSUtil.BUCKET_ICONS, "8.png", OSSUtilTest.<HeadObjectRequest, HeadObjectResult>into(missing));
        try {
            missing.get(20, TimeUnit.SECONDS);
            // This line runs only if the head request succeeded; an AssertionError is not an
            // ExecutionException, so the catch below does not swallow it.
            throw new AssertionError("a missing object was found");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof ServiceException);
            assertEquals(404, ((ServiceException) e.getCause()).getStatusCode());
        }
    }
}
