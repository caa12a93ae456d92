/*
 * Holds a city's id and name with its province's id and name, each written through its own setter.
 */
package org.garlevel.tournament.data;

/**
 * A city of the book and its province.
 */
public class AreaEntry {
    private int id;
    private String city;
    private int provinceId;
    private String provinceName;

    public void setId(int id) {
        this.id = id;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }
}
