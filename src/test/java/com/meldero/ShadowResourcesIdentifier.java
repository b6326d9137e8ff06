/*
 * Replaces Resources.getIdentifier under Robolectric so that resource names written with a leading
 * '@' resolve.
 */
package com.meldero;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Mends the host: Android's getIdentifier takes a leading '@' ("@drawable/x"), Robolectric's
 * answers 0 for it. This drops the '@' and calls the real method.
 */
@Implements(Resources.class)
public class ShadowResourcesIdentifier extends ShadowResources {

    @RealObject
    private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // "@drawable/x" becomes "drawable/x"; a name without '@' passes through unchanged.
        return reflector(ResourcesReflector.class, resources)
                .getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
