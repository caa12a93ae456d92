/*
 * Holds one user's profile by id, filled from raw bytes: a var-int flag word, the name string,
 * bron, level, club, then a count of club id and role pairs. clubs and roles are parallel lists,
 * index n of roles being the role in clubs[n]; setClubs can replace both from a separate byte
 * block. getClub and getSchool look each listed club up through ClubManager and return the first
 * of type 0 or type 1. Equality and hashing use only the id; FriendManager refreshes an entry
 * whose tag is still 0.
 */
package org.garlevel.tournament.friend;

import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.net.refresh.RefreshEntry;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.club.ClubManager;
import org.garlevel.tournament.util.OSSUtil;
import org.garlevel.tournament.util.ServerSetting;

public class FriendEntry extends RefreshEntry {

    /**
     * Format pattern with one %d slot for the user id, passed through ServerSetting.bucketUrl with
     * the icons bucket; getIcon fills the slot.
     */
    private static final String URL = ServerSetting.bucketUrl("http://icons.tournament.example/%d.png", OSSUtil.BUCKET_ICONS);

    private int id;
    private int tag;
    private String name = "";
    private boolean admin;
    private boolean verify;
    private boolean icon;
    private boolean sex;
    private int bron;
    private int level;
    private int club;
    private List<Integer> clubs = new ArrayList<>();
    private List<Integer> roles = new ArrayList<>();
    private int score;

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data){
        this.data = data;
        ReadByteBuffer b = ReadByteBuffer.little(data);
        // Bit 0x1 sets the icon flag and bits 0x100, 0x200 and 0x400 set sex, verify and admin;
        // other bits are ignored.
        int state = b.readVarInt();
        setSex((state & 0x100) != 0);
        setVerify((state & 0x200) != 0);
        setAdmin((state & 0x400) != 0);
        setIcon((state & 0x1) != 0);
        // Each read advances the same buffer, so the fields must be read in exactly this order.
        setName(b.readString());
        setBron(b.readVarInt());
        setLevel(b.readVarInt());
        setClub(b.readVarInt());
        // Both lists are cleared first, so a repeated setData replaces their content instead of
        // appending to it.
        clubs.clear();
        roles.clear();
        int length = b.readVarInt();
        // Each pair is a club id, then a role, which keeps clubs and roles the same length.
        for (int n = 0; n < length; n++){
            clubs.add(b.readVarInt());
            roles.add(b.readVarInt());
        }
    }

    public void setClubs(byte[] data) {
        ReadByteBuffer b = ReadByteBuffer.little(data);
        clubs.clear();
        roles.clear();
        int length = b.readVarInt();
        for (int n = 0; n < length; n++){
            clubs.add(b.readVarInt());
            roles.add(b.readVarInt());
        }
    }

    public List<Integer> getClubs() {
        return clubs;
    }

    public List<Integer> getRoles() {
        return roles;
    }

    /**
     * Linear search over the parallel lists, returning -1 when the user has no such club; the
     * Integer from clubs is unboxed for ==, so values are compared, not references.
     */
    public int getRole(int club){
        for (int n = 0; n < clubs.size(); n++){
            if (clubs.get(n) == club)
                return roles.get(n);
        }
        return -1;
    }

    /**
     * Returns null when no listed club has type 0; if several match, the earliest in clubs wins.
     */
    public ClubEntry getClub(ClubManager clubManager){
        for (int clubId : clubs){
            ClubEntry entry = clubManager.getClub(clubId);
            if (entry.getType() == 0)
                return entry;
        }
        return null;
    }

    public ClubEntry getSchool(ClubManager clubManager){
        for (int clubId : clubs){
            ClubEntry entry = clubManager.getClub(clubId);
            if (entry.getType() == 1)
                return entry;
        }
        return null;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isIcon() {
        return icon;
    }

    /**
     * Returns an empty string when the icon flag is off; with it on, id 42 fills the pattern's
     * slot with 42.
     */
    public String getIcon(){
        return isIcon() ?
                String.format(URL, id)
                : "";
    }

    public void setIcon(boolean icon) {
        this.icon = icon;
    }

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public boolean isSex() {
        return sex;
    }

    public void setSex(boolean sex) {
        this.sex = sex;
    }

    public int getBron() {
        return bron;
    }

    public void setBron(int bron) {
        this.bron = bron;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getClub() {
        return club;
    }

    public void setClub(int club) {
        this.club = club;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FriendEntry that = (FriendEntry) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // The int id serves as the hash as it is, matching the id-only equals.
        return id;
    }

    @Override
    public String toString() {
        return "FriendEntry{" +
                "id=" + id +
                ", tag=" + tag +
                ", name='" + name + '\'' +
                ", admin=" + admin +
                ", verify=" + verify +
                ", icon=" + icon +
                ", sex=" + sex +
                ", bron=" + bron +
                ", level=" + level +
                ", club=" + club +
                ", clubs=" + clubs +
                ", roles=" + roles +
                ", score=" + score +
                '}';
    }

    @Override
    public boolean needReturn() {
        return true;
    }
}
