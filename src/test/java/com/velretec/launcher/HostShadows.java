package com.velretec.launcher;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

/** Host shadows (robolectric.properties) so that getPackageArchiveInfo reads a signed APK's package and signer. */
public final class HostShadows {
    private HostShadows() {}

    /** The memory-mapped APK reader fails on JDK 17; the incremental reader works. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static final class Incremental {
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    /** Empty, so the real SigningInfo runs: Robolectric's own ignores the APK's signers. */
    @Implements(SigningInfo.class)
    public static final class RealSigningInfo {}
}
