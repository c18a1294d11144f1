/*
 * Stand-in for achartengine's PointStyle: how the points of a line are marked.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
