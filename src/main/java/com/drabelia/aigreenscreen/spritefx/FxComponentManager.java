package com.drabelia.aigreenscreen.spritefx;

/**
 * Manager of the effect overlay components handed to the platform. It is only the parameter type
 * of PlatformAPI.setFxOverlayComponentManager, which nothing calls, and no member of it is used
 * anywhere, so the class is empty.
 */
public class FxComponentManager {
}
