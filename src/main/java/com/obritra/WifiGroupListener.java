package com.obritra;

/**
 * What a WifiGroup needs from the manager that tracks it.
 */
public interface WifiGroupListener {
    /**
     * The group the device is matched in now, or null. A group that is no longer current hands
     * no more match data to the engine.
     */
    WifiGroup getCurrentGroup();
}
