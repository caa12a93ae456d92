/*
 * Pairs a club id with its name, and takes equality and hash code from the id alone.
 */
package org.garlevel.tournament.friend;

/**
 * A club's id and name, as the public club list has them.
 */
public class SimpleClubEntry {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name is not compared, so entries with the same id and different names are equal and
     * count once in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((SimpleClubEntry) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
