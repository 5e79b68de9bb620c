/*
 * Declares an empty class with no fields or methods.
 */
package com.lanvatia.zhuci.data;

public class CommonDataManager {
}
