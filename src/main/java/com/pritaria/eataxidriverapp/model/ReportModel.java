/*
 * Holds one job record as six strings (address, address name, comments, creation time, customer
 * type and status), each read and written through its own accessor pair.
 */
package com.pritaria.eataxidriverapp.model;

import java.io.Serializable;

/**
 * Implementing Serializable lets a whole record be written to an object stream, and every field is
 * a String, which is serializable as well.
 */
public class ReportModel implements Serializable {

    private String address;
    private String addressName;
    private String comments;
    private String created;
    private String customerType;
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

    /**
     * The status field is written by setStatus but read by getJobStatus, and comments use
     * getJobComments and setJobComments; each pair works on the same field.
     */
    public void setStatus(String status) {
        this.status = status;
    }


    public String getJobStatus() {
        return status;
    }

    public String getJobComments() {
        return comments;
    }

    public void setJobComments(String comments) {
        this.comments = comments;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }


}
