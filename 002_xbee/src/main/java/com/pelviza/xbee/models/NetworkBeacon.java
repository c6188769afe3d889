package com.pelviza.xbee.models;

/**
 * Beacon of a network found by an active scan.
 */
public class NetworkBeacon {
}
