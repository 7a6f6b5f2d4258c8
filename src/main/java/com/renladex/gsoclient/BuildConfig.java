package com.renladex.gsoclient;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
