// Stand-in for the ad SDK (com.google.ads.AdRequest): an empty request. No network.
package com.google.ads;

public class AdRequest {
}
