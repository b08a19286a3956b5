/*
 * Declares an empty class with no fields or methods.
 */
package com.jalvetix.v4.utils;

public class MyCustomInfoWindow{

}
