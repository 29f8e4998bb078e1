// Stand-in for the device's update client's error: no update information can be had.
package com.amazon.dcp.ota;

public class OTAUnavailableException extends Exception {
    public OTAUnavailableException(String message) {
        super(message);
    }
}
