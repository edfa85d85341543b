/*
 * Reports whether one specific service component is installed and passes a signature check, and
 * routes a licence failure to a fixed home activity. getServiceAvailability resolves the explicit
 * intent from getServiceIntent, then grades the package's signature only when exactly one service
 * matches. onLicenseFailed puts the caller's package and the failure reason on a home-screen
 * intent, starts it, and finishes the caller. No state is kept between calls.
 */
package com.lorletix.svclib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

@SuppressLint("LogUse")
public class OVR {
  public enum ServiceState {
    NOT_FOUND,
    SIGNATURE_INVALID,
    SIGNATURE_VERIFIED
  }

  public enum EntitlementFailureDetail {
    ENTITLEMENT_FAIL_DETAIL_SVC_BIND,
    ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED,
    ENTITLEMENT_FAIL_DETAIL_NOT_LOGGED_IN,
    ENTITLEMENT_FAIL_DETAIL_SVC_NOT_FOUND,
    ENTITLEMENT_FAIL_DETAIL_SVC_SIGNATURE,
    ENTITLEMENT_FAIL_DETAIL_NOT_VR_SIGNED,
    ENTITLEMENT_FAIL_DETAIL_SVC_CONNECTION;
  }

  private static final String TAG = OVR.class.getSimpleName();

  private static final String SERVICE_PACKAGE = "com.lorletix.horizon";
  private static final String SERVICE_COMPONENT = SERVICE_PACKAGE + ".service.OVRService";
  private static final String EXTRA_HOME_ENTITLEMENT_FAIL_PACKAGE = "extra_home_entitlement_fail_package";
  private static final String EXTRA_HOME_ENTITLEMENT_FAIL_DETAIL = "extra_home_entitlement_fail_detail";

  /**
   * Check if the VR Service app is installed and correctly signed.
   * 
   * @return The state of the VR Service: not found, signature invalid or signature verified.
   */
  public static ServiceState getServiceAvailability(PackageManager pm) {
    List<ResolveInfo> entitlementServices = pm.queryIntentServices(getServiceIntent(), 0);
    // NOT_FOUND stays the result when the query matches zero or several services, or when the
    // signature lookup throws.
    ServiceState result = ServiceState.NOT_FOUND;
    Log.d(TAG, "isServiceAvailable matched: " + entitlementServices.size());
    // For example, a size of 0 or 2 skips the signature check and returns NOT_FOUND.
    if (entitlementServices.size() == 1) {
      try {
        result = OVRPackageUtils.validateServiceSignature(pm, SERVICE_PACKAGE) ?
            ServiceState.SIGNATURE_VERIFIED :
            ServiceState.SIGNATURE_INVALID;
      } catch (PackageManager.NameNotFoundException e) {
        // The exception is only logged, so the method still returns NOT_FOUND.
        Log.e(TAG, "Impossible error, package not found: " + SERVICE_PACKAGE, e);
      }
    }
    return result;
  }

  /**
   * Get the intent to bind to the VR Service.
   */
  protected static Intent getServiceIntent() {
    Intent intent = new Intent();
    // An explicit component limits the query to that one class in that one package.
    intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_COMPONENT));
    return intent;
  }

  /**
   * Redirect to Home with the failure details and finish the calling activity.
   */
  @SuppressLint("BadMethodUse-android.content.Context.startActivity")
  public static void onLicenseFailed(Activity callerAct, EntitlementFailureDetail detail) {
    Log.d(TAG, "OVR.onLicenseFailed()");
    ComponentName homeCmpt = new ComponentName("com.lorletix.home", "com.lorletix.home.HomeActivity");
    Intent homeIntent = new Intent();
    homeIntent.setComponent(homeCmpt);
    homeIntent.putExtra(EXTRA_HOME_ENTITLEMENT_FAIL_PACKAGE, callerAct.getPackageName());
    // The detail travels as its enum constant name, for example
    // "ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED", so the receiver must match by name.
    homeIntent.putExtra(EXTRA_HOME_ENTITLEMENT_FAIL_DETAIL, detail.toString());
    callerAct.startActivity(homeIntent);
    // Finishing after startActivity closes the failing activity once the home activity has been
    // launched.
    callerAct.finish();
  }
}
