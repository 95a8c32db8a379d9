package com.galrivio.apacercloud;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
}
