package com.tellelor.wanderfulapp;

public class FlurryAnalytics {
	
	public final static boolean ON = true;	// false if no analytics are desired
}
