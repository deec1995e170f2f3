/*
 * Mutable holder pairing a touch's relative x and y with its button.
 */
package com.drabelia.aigreenscreen;

class TouchHitInfo {
    public float xRelative;
    public float yRelative;
    public int button;
}
