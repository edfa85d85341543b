/*
 * Checks that an installed package is signed with the same certificates as the platform's
 * "android" package.
 */
package com.lorletix.svclib;

import android.content.pm.PackageManager;

public class OVRPackageUtils {
  /**
   * Check if a package is signed with the platform's certificates.
   *
   * @return Whether the package's signatures match those of the "android" package.
   * @throws PackageManager.NameNotFoundException If the package is not installed.
   */
  public static boolean validateServiceSignature(PackageManager pm, String packageName)
      throws PackageManager.NameNotFoundException {
    // Throws NameNotFoundException for an absent package; the returned info is unused.
    pm.getPackageInfo(packageName, 0);
    return pm.checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH;
  }
}
