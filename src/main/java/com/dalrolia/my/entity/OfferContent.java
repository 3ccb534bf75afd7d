/*
 * Serializable holder of an offer record: order and seller ids, display strings, four float offer
 * amounts, an int count and a type string.
 */
package com.dalrolia.my.entity;

import java.io.Serializable;

public class OfferContent implements Serializable {


    public String FOrderID;
    public String FSellerID;
    public String name;
    public String company;
    public String cityName;
    public float lowest_offer;
    public float first_offer;
    public float second_offer;
    public float third_offer;
    public int times;
    public String Ftype;
    public String userHead;
}
