/*
 * Holds one joined-group record: an id, the event, and the group within that event. The event
 * manager reads and saves each record as three var-longs.
 */
package org.garlevel.tournament.event;

public class JoinEntry {
    private long gid;
    private long event;
    private long group;

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getEvent() {
        return event;
    }

    public void setEvent(long event) {
        this.event = event;
    }

    public long getGroup() {
        return group;
    }

    public void setGroup(long group) {
        this.group = group;
    }

    /**
     * Equality and the hash use gid alone, so entries with the same gid but a different event or
     * group count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JoinEntry joinEntry = (JoinEntry) o;

        return gid == joinEntry.gid;
    }

    @Override
    public int hashCode() {
        return (int) (gid ^ (gid >>> 32));
    }

    @Override
    public String toString() {
        return "JoinEntry{" +
                "gid=" + gid +
                ", event=" + event +
                ", group=" + group +
                '}';
    }
}
