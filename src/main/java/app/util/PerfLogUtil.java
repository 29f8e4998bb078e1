/*
 * Logs severe messages under the "PerfCApp" tag and checks that an ARN string has the expected
 * colon-separated shape.
 */
package app.util;

import android.util.Log;

public final class PerfLogUtil {

    public static void logWtf(String message) {
        Log.wtf("PerfCApp", message);
    }

    public static void parseArn(String arn) {
        // The limit of 6 keeps any further colons inside the last element. For example,
        // "arn:aws:s3:::bucket/key" yields six parts ending in "bucket/key".
        String[] arnComponents = arn.split(":", 6);
        if (arnComponents.length != 6) {
            throw new IllegalArgumentException("Invalid ARN");
        }

        String[] resourceComponents = arnComponents[5].split("[:/]", 2);

        String partition    = arnComponents[2];
        String region       = arnComponents[3];
        String accountId    = arnComponents[4];
        String resourceType = resourceComponents[0];
        // A resource part with no ':' or '/' throws ArrayIndexOutOfBoundsException here.
        String resourceId   = resourceComponents[1];
    }
}
