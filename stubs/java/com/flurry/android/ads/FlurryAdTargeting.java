// Stand-in for the Flurry SDK (outside code, an ad service): not the real SDK, only what FlurryAdManager calls.
// The targeting is kept and not used.
package com.flurry.android.ads;

import java.util.Map;

public class FlurryAdTargeting {
    public Map<String, String> userCookies;
    public int age = -1;
    public FlurryGender gender;

    public void clearUserCookies() { userCookies = null; }
    public void clearAge() { age = -1; }
    public void clearGender() { gender = null; }
    public void setUserCookies(Map<String, String> cookies) { userCookies = cookies; }
    public void setAge(int age) { this.age = age; }
    public void setGender(FlurryGender gender) { this.gender = gender; }
}
