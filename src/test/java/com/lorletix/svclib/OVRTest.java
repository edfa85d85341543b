/*
 * Robolectric tests that drive OVR against a shadow PackageManager and a built Activity. One test
 * steps a single PackageManager through installs, a signature swap, a resolve entry and a removal,
 * and checks the reported ServiceState after each step. The other checks the home Intent and the
 * finishing of the caller after a license failure.
 */
package com.lorletix.svclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OVRTest {
  /**
   * Gives the package a single signature built from the hex string; the later steps expect a
   * reinstall under the same name to replace the earlier signature.
   */
  private static void install(PackageManager pm, String packageName, String signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.signatures = new Signature[] {new Signature(signature)};
    shadowOf(pm).installPackage(info);
  }

  @Test
  public void serviceAvailabilityFollowsMatchesAndSignature() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    Intent intent = OVR.getServiceIntent();
    assertEquals(new ComponentName("com.lorletix.horizon", "com.lorletix.horizon.service.OVRService"),
        intent.getComponent());
    assertEquals(OVR.ServiceState.NOT_FOUND, OVR.getServiceAvailability(pm));

    install(pm, "android", "0a");
    // The service package's 0b differs from the platform's 0a, so the present service should be
    // SIGNATURE_INVALID.
    install(pm, "com.lorletix.horizon", "0b");
    shadowOf(pm).addServiceIfNotPresent(intent.getComponent());
    assertEquals(OVR.ServiceState.SIGNATURE_INVALID, OVR.getServiceAvailability(pm));

    // Now signed with 0a like the platform package, so the expected result is SIGNATURE_VERIFIED.
    install(pm, "com.lorletix.horizon", "0a");
    shadowOf(pm).addServiceIfNotPresent(intent.getComponent());
    assertEquals(OVR.ServiceState.SIGNATURE_VERIFIED, OVR.getServiceAvailability(pm));

    // An empty ResolveInfo carries no service details, and the result is expected to fall back to
    // NOT_FOUND.
    shadowOf(pm).addResolveInfoForIntent(intent, new ResolveInfo());
    assertEquals(OVR.ServiceState.NOT_FOUND, OVR.getServiceAvailability(pm));

    shadowOf(pm).removePackage("com.lorletix.horizon");
    assertEquals(OVR.ServiceState.NOT_FOUND, OVR.getServiceAvailability(pm));
  }

  @Test
  public void licenseFailureStartsHomeAndFinishesCaller() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The home Intent is expected to carry the caller's package and the detail's enum name as
    // extras.
    OVR.onLicenseFailed(activity, OVR.EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED);
    Intent home = shadowOf(activity).getNextStartedActivity();
    assertEquals(new ComponentName("com.lorletix.home", "com.lorletix.home.HomeActivity"),
        home.getComponent());
    assertEquals(activity.getPackageName(),
        home.getStringExtra("extra_home_entitlement_fail_package"));
    assertEquals("ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED",
        home.getStringExtra("extra_home_entitlement_fail_detail"));
    assertTrue(activity.isFinishing());
  }
}
