// Stand-in (device): the Robolectric runner of the device harness. It replaces the device's
// process: it keeps LWJGL (the host's GL) out of the Robolectric sandbox and installs the GLES and
// EGL14 shadows that route the app's GL calls to that GL, and the media shadows that decode and
// encode through jcodec.
package com.drabelia.aigreenscreen.device;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Run GL-backed tests with {@code @RunWith(DeviceRunner.class)}.
 */
public class DeviceRunner extends RobolectricTestRunner {
    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * LWJGL loads its natives once per JVM, so every sandbox must share the application class
     * loader's copy.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.lwjgl.")
                .build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] { ShadowGLES20.class, ShadowEGL14.class, ShadowEGL14.ShadowEGLExt.class,
                ShadowSurfaceTexture.class, ShadowMediaExtractor.class, ShadowMediaMetadataRetriever.class,
                ShadowMediaCodec.class, ShadowMediaMuxer.class };
    }
}
