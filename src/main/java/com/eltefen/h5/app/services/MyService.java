/*
 * Declares an empty class with no fields or methods.
 */
package com.eltefen.h5.app.services;

public class MyService {
}
