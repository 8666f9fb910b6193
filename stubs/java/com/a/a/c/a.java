package com.a.a.c;

/**
 * Stand-in for an outside library class that DefaultBaseTask extends. Nothing in the app uses it
 * beyond being a base class, so it is empty.
 */
public class a {
}
