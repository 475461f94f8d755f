/*
 * Callback pair a view implements to adapt its layout to rotation.
 */
package com.pelveren.xplayer;

public interface IOrientationChanged {
    void onLandscapeOrientation();
    void onPortraitOrientation();
}
