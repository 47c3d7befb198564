package com.pritaria.eataxidriverapp.model;

import java.io.Serializable;

/**
 * Serializable so a report can be passed whole between components; every field is a plain String
 * and starts as null.
 */
public class ReportModel implements Serializable {

    private String address;
    private String addressName;
    private String comments;
    private String created;
    /**
     * The field and accessor keep the spelling "genger" as it stands, so any renaming has to
     * change both together.
     */
    private String genger;
    private String status;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    /**
     * Reads the same field that setStatus writes; there is no getStatus.
     */
    public String getJobStatus() {
        return status;
    }

    /**
     * Reads the comments field; the setter below is setJobComments, not setComments.
     */
    public String getJobComments() {
        return comments;
    }

    public void setJobComments(String comments) {
        this.comments = comments;
    }

    public String getGenger() {
        return genger;
    }

    public void setGenger(String genger) {
        this.genger = genger;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }


}
