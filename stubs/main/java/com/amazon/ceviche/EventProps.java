// Stand-in for the device's metrics client's event properties: names and values, in name order.
package com.amazon.ceviche;

import java.util.TreeMap;

public final class EventProps extends TreeMap<String, String> {
}
