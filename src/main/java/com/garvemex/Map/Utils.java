/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garvemex.Map;

class Utils {}
