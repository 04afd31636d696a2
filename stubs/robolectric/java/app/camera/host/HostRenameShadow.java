package app.camera.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the kernel's rename(2) behind android.system.Os.rename (host runs only; registered
 * in robolectric.properties): Robolectric leaves libcore's Linux.rename a no-op, so a file written
 * to a temporary name and renamed into place (the app's atomic writes) never appeared. Here the
 * rename moves the file on the host, replacing the target, as rename(2) does; everything else is
 * Robolectric's own ShadowLinux.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostRenameShadow extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        }
    }
}
