/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.milerix.taxiparis.utils;

public class V {
}
