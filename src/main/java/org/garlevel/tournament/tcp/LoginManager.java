/*
 * Holds the login identity as a process-wide singleton. The uid, platform, key and token are
 * loaded from public key-value storage at construction and written back by each setter. The 4-byte
 * secret and the version fields live only in memory. A private storage scoped to the uid is opened
 * at construction and reopened whenever setUID changes the uid. login hands this object to
 * SendWork.
 */
package org.garlevel.tournament.tcp;

import android.content.Context;

import com.synodor.library.base.keyvalue.KeyValueStorage;
import com.synodor.library.base.keyvalue.SharedPreferencesKeyValueStorage;

public class LoginManager {

    private static LoginManager instance;

    /**
     * The context of the first call is kept for the life of the process; later arguments are
     * ignored.
     */
    public static LoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager(context);
        }
        return instance;
    }

    private Context context;
    private SendWork sendWork;
    private KeyValueStorage pubKV;
    private KeyValueStorage priKV;

    private LoginManager(Context context) {
        this.context = context;
        this.sendWork = SendWork.getInstance(context);
        this.pubKV = SharedPreferencesKeyValueStorage.getPublicInstance(context);
        // Opened for the stored uid, or for 0 when none is stored, before UID itself is assigned.
        this.priKV = SharedPreferencesKeyValueStorage.setPrivateInstance(context, pubKV.getInt("UID", 0));
        this.UID = pubKV.getInt("UID", 0);
        this.PLAT = pubKV.getString("PLAT", null);
        this.KEY = pubKV.getString("KEY", null);
        this.TOKEN = pubKV.getString("TOKEN", null);
        SECRET = new byte[]{0, 0, 0, 0};
    }

    private int UID;
    private String PLAT;
    private String KEY;
    private String TOKEN;
    private byte[] SECRET;

    public int getUID() {
        return UID;
    }

    public int setUID(int uid) {
        // Reopens the private storage for the new uid before persisting it, so both storages
        // follow the same user; returns the uid it stored.
        priKV = SharedPreferencesKeyValueStorage.setPrivateInstance(context, uid);
        UID = uid;
        pubKV.putInt("UID", UID);
        return UID;
    }

    public String getPLAT() {
        return PLAT;
    }

    public void setPLAT(String pLAT) {
        PLAT = pLAT;
        pubKV.putString("PLAT", PLAT);
    }

    public String getKEY() {
        return KEY;
    }

    public void setKEY(String kEY) {
        KEY = kEY;
        pubKV.putString("KEY", KEY);
    }

    public String getTOKEN() {
        return TOKEN;
    }

    public void setTOKEN(String tOKEN) {
        TOKEN = tOKEN;
        pubKV.putString("TOKEN", TOKEN);
    }

    public byte[] getSECRET() {
        return SECRET;
    }

    public void setSECRET(byte secret0, byte secret1, byte secret2, byte secret3) {
        // Replaced as a whole by the four given bytes. It is not persisted, so after a restart it
        // is back to the value the constructor sets.
        SECRET = new byte[]{secret0, secret1, secret2, secret3};
    }

    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    private String versionName;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    private String versionUrl;

    public String getVersionUrl() {
        return versionUrl;
    }

    public void setVersionUrl(String versionUrl) {
        this.versionUrl = versionUrl;
    }

    private String versionDetail;

    public String getVersionDetail() {
        return versionDetail;
    }

    public void setVersionDetail(String versionDetail) {
        this.versionDetail = versionDetail;
    }

    public void login() {
        sendWork.login(this);
    }


}
