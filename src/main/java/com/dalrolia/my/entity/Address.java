/*
 * Serializable address record made of public fields. isDefault is an int rather than a boolean,
 * and serialVersionUID fixes the serialized form.
 */
package com.dalrolia.my.entity;

import java.io.Serializable;

public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String zipcode;
    public String city;
    public String detailedAddress;
    public String phone;
    public String province;
    public int isDefault;

}
