package com.elleren.definition;

/**
 * The ECU family, found from its signature.
 */
public enum EcuVersion {
    MS1,
    MS2,
    MS3,
    SPEEDUINO,
    UNKNOWN
}
