package no.galdetec.tmc;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider; the framework's base GeolocationPermissions does nothing. */
@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
    @Implementation
    protected static GeolocationPermissions getInstance() {
        return new GeolocationPermissions();
    }
}
