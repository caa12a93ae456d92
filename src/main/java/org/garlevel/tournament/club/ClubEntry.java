package org.garlevel.tournament.club;

import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.net.refresh.RefreshEntry;

import org.garlevel.tournament.util.OSSUtil;
import org.garlevel.tournament.util.ServerSetting;

/**
 * A club or school decoded from data. tag is not part of data and is set separately.
 */
public class ClubEntry extends RefreshEntry {

    /**
     * Filled with the club id by getIcon.
     */
    private static final String URL = ServerSetting.bucketUrl("http://icons.tournament.example/club/%d.png", OSSUtil.BUCKET_ICONS);

    private int id;
    private int tag;
    private int type;
    private String name = "";
    private boolean icon;
    private int city;
    private int owner;
    private String phone = "";
    private String address = "";
    private String describe = "";

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    /**
     * Layout, little-endian: varint type (0 club, 1 school), name, varint flags (0x1 icon), varint
     * city, varint owner uid, phone, address, description.
     */
    public void setData(byte[] data) {
        this.data = data;
        ReadByteBuffer b = ReadByteBuffer.little(data);
        type = b.readVarInt();
        name = b.readString();
        icon = (b.readVarInt() & 0x1) != 0;
        city = b.readVarInt();
        owner = b.readVarInt();
        phone = b.readString();
        address = b.readString();
        describe = b.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * The icon's URL, or an empty one when the club has no icon.
     */
    public String getIcon() {
        return icon ? String.format(URL, id) : "";
    }

    public int getCity() {
        return city;
    }

    public int getOwner() {
        return owner;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getDescribe() {
        return describe;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((ClubEntry) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "ClubEntry{" +
                "id=" + id +
                ", tag=" + tag +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", city=" + city +
                ", owner=" + owner +
                '}';
    }

    @Override
    public boolean needReturn() {
        return true;
    }
}
