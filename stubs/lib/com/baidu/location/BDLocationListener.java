/*
 * Stand-in for the Baidu location SDK's BDLocationListener (the release with one method).
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
