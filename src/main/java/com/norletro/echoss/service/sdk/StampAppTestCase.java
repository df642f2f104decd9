/*
 * Declares an empty class with no fields or methods.
 */
package com.norletro.echoss.service.sdk;

public class StampAppTestCase {
}
