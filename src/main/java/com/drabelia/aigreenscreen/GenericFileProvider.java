/*
 * Adds nothing to FileProvider; it only supplies a separate subclass name.
 */
package com.drabelia.aigreenscreen;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
