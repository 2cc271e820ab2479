package it.evrovik.pctmeter.sdk.exceptions;

/***
 *  Wraps Beacon related Exception
 *
 *
 */
public class BeaconException extends Exception {
}
