/*
 * Keeps a local copy of remote text objects, here the club list and per-event HTML, and refreshes
 * it with conditional downloads. loadClubs and loadEvent go through load: with no stored MD5 it
 * downloads at once; otherwise a head request runs first, and getHeadCompleted downloads only when
 * the remote MD5 differs. getObjectCompleted stores MD5 and text, then broadcasts. queryClubs and
 * queryEvent only read the store, so they return the last completed download. Callers share one
 * instance from getInstance.
 */
package org.garlevel.tournament.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.synodor.library.base.BroadcastManager;
import com.synodor.library.base.keyvalue.KeyValueStorage;
import com.synodor.library.base.keyvalue.SharedPreferencesKeyValueStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.garlevel.tournament.friend.SimpleClubEntry;
import org.garlevel.tournament.util.ComparatorBuilder;
import org.garlevel.tournament.util.OSSUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches small text objects from the "garlevel-public" bucket in the public key-value store. For
 * each object key it keeps the last content MD5 under TAG+key and the text under DATA+key. Each
 * fresh download is announced with a local broadcast whose action is CAST+key.
 */
public class NetTextHelper {
    private static final String TAG = "NET_TEXT_TAG_";
    private static final String DATA = "NET_TEXT_DATA_";
    private static final String CAST = "NET_TEXT_CAST_";
    private static final String CLUBS = "clubs.json";
    private static final String EVENT = "event/%d.html";
    /**
     * Created on the first getInstance call; later calls reuse it whatever Context they pass.
     */
    private static NetTextHelper instance;

    private OSSUtil oss;
    private KeyValueStorage pubKV;
    private BroadcastManager broadcastManager;

    public void loadClubs() {
        load(CLUBS);
    }

    /**
     * Parses the cached text as a JSON object mapping numeric id keys to name strings, e.g.
     * {"12":"North"} yields one entry with id 12 and name North. Keys with any non-digit character
     * are skipped. With nothing cached, or after a JSONException, the list holds whatever was
     * collected so far, possibly nothing, and is still sorted.
     */
    public List<SimpleClubEntry> queryClubs() {
        List<SimpleClubEntry> simples = new ArrayList<>();
        String clubs = getData(CLUBS);
        if (clubs != null) {
            try {
                JSONObject json = new JSONObject(clubs);
                for (Iterator keys = json.keys(); keys.hasNext(); ) {
                    String id = keys.next().toString();
                    if (TextUtils.isDigitsOnly(id)) {
                        SimpleClubEntry simple = new SimpleClubEntry();
                        simple.setId(Integer.parseInt(id));
                        simple.setName(json.getString(id));
                        // contains relies on SimpleClubEntry's equals to drop repeats.
                        if (!simples.contains(simple)) {
                            simples.add(simple);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Collections.sort(simples, ComparatorBuilder.clubComparator);
        return simples;
    }

    /**
     * Gives the broadcast action sent after loadEvent stores new text for this id, e.g. id 42
     * gives CAST followed by event/42.html.
     */
    public String getEventCast(long id) {
        return CAST + String.format(EVENT, id);
    }

    public void loadEvent(long id) {
        load(String.format(EVENT, id));
    }

    /**
     * Returns only the cached text, or null until a download for this id has completed.
     */
    public String queryEvent(long id) {
        return getData(String.format(EVENT, id));
    }

    private NetTextHelper(Context app) {
        oss = OSSUtil.getInstance(app);
        pubKV = SharedPreferencesKeyValueStorage.getPublicInstance(app);
        broadcastManager = BroadcastManager.getInstance(app);
    }

    /**
     * No stored MD5 means nothing is cached yet, so the head check is skipped.
     */
    private void load(String object) {
        String tag = getTag(object);
        if (tag == null) {
            oss.downloadData(OSSUtil.BUCKET_PUBLIC, object, getObjectCompleted);
        } else {
            oss.queryHead(OSSUtil.BUCKET_PUBLIC, object, getHeadCompleted);
        }
    }

    private String getTag(String object) {
        return pubKV.getString(TAG + object, null);
    }

    private String getData(String object) {
        return pubKV.getString(DATA + object, null);
    }

    private void putTag(String object, String tag) {
        pubKV.putString(TAG + object, tag);
    }

    private void putData(String object, String data) {
        pubKV.putString(DATA + object, data);
    }

    OSSCompletedCallback<HeadObjectRequest, HeadObjectResult> getHeadCompleted = new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
        @Override
        public void onSuccess(HeadObjectRequest request, HeadObjectResult result) {
            String key = request.getObjectKey();
            String tag = getTag(key);
            String md5 = result.getMetadata().getContentMD5();
            // An equal MD5 means the cached copy is current, so nothing is stored or broadcast.
            if (!md5.equals(tag)) {
                oss.downloadData(OSSUtil.BUCKET_PUBLIC, key, getObjectCompleted);
            }
        }

        @Override
        public void onFailure(HeadObjectRequest headObjectRequest, ClientException clientException, ServiceException serviceException) {

        }
    };

    OSSCompletedCallback<GetObjectRequest, GetObjectResult> getObjectCompleted = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            // readLine drops each line ending and a newline is appended instead, so CR LF becomes
            // LF and non-empty text always ends with a newline.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(result.getObjectContent()))) {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                String object = request.getObjectKey();
                String tag = result.getMetadata().getContentMD5();
                // Tag and data are written before the broadcast, so receivers that query on it see
                // the new text.
                putTag(object, tag);
                putData(object, builder.toString());

                broadcastManager.sendLocalBroadcast(new Intent(CAST + request.getObjectKey()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

        }
    };


    /**
     * Returns the shared instance, building it from the given Context on the first call.
     */
    public static NetTextHelper getInstance(Context app) {
        if (instance == null) {
            instance = new NetTextHelper(app);
        }
        return instance;
    }
}
