package com.dortevik.office.models.extensions;

/**
 * Gson model of the basic section of an extension's settings. No existing code reads one of its
 * keys, so it maps none yet.
 */
public class Basic {

}
