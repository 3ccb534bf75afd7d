/*
 * Declares an empty class with no fields or methods.
 */
package com.dalrolia.my.entity;

public class Auction {

}
