package com.obvivia.xyecdict;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
