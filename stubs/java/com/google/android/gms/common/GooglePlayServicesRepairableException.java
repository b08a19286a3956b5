// Stand-in for Google Play services common: services present but needing a user fix (never thrown here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
