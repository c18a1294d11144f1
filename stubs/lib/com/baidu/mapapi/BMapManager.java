/*
 * Stand-in for the Baidu map SDK's BMapManager: the app only creates one; the stand-in map needs
 * no engine to start.
 */
package com.baidu.mapapi;

public class BMapManager {

    public BMapManager() {
    }
}
