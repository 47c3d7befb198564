/*
 * Holds a company name and URL as two strings, read and written through accessors named
 * getCompanyName and getCompanyURL rather than after the fields.
 */
package com.pritaria.eataxidriverapp.model;

public class CModel {
    private String name;
    private String url;

    public String getCompanyName() {
        return name;
    }

    public void setCompanyName(String name) {
        this.name = name;
    }

    public String getCompanyURL() {
        return url;
    }

    public void setCompanyURL(String url) {
        this.url = url;
    }

}
