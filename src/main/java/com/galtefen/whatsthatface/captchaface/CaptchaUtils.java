/*
 * Process-wide holder for a single captcha service plus a one-time native plugin loader.
 * createInstance builds the service lazily, and getInstance throws until then. destroyInstance
 * stops and drops the service, so a later createInstance builds a fresh one.
 */
package com.galtefen.whatsthatface.captchaface;

import android.app.Application;
import android.content.Context;

import com.galtefen.noyau.debug.KLog;
import com.galtefen.whatsthatface.common.WTFService;

public class CaptchaUtils {
	private static CaptchaServiceStandalone STATIC_SERVICE;
	
	public static boolean isInit () {
		return STATIC_SERVICE != null;
	}
	public static CaptchaServiceStandalone getInstance () {
		if (STATIC_SERVICE == null) throw new InstanceNotInitException();
		return STATIC_SERVICE;
	}
	
	public static class InstanceNotInitException extends RuntimeException {
	
		private static final long serialVersionUID = 1L;
		public InstanceNotInitException() {
			super("Instance not initialized !");
		}
		
	}
	/**
	 * Once an instance exists, the context and licence key passed here are ignored and the
	 * existing service is returned.
	 */
	public static CaptchaServiceStandalone createInstance (Context _ctx, String _licenceKey) {
		if (STATIC_SERVICE == null) {
			STATIC_SERVICE = new CaptchaServiceStandalone(_ctx, _licenceKey);
			if (KLog.IF()) KLog.d("stdout", "WTFUtils::initInstance(...)");
		}
		return STATIC_SERVICE;
	}
	
	public static void destroyInstance () {
		if (STATIC_SERVICE != null) {
			if (KLog.IF()) KLog.d("stdout", "WTFUtils::destroyInstance()");
			STATIC_SERVICE.stop();
			STATIC_SERVICE = null;
		}
	}
	private static boolean pluginLoaded = false;
	
	public static boolean isPluginLoaded () {
		return pluginLoaded;
	}
	/**
	 * The flag is set last, so if either native library fails to load it stays false.
	 */
	public static void loadPlugin(Application app) {
		System.loadLibrary("opencv_java");
	    System.loadLibrary("whatsthatface");
		
		//Initialize files
		WTFService.initFiles(app);
		
		//loaded success
		pluginLoaded = true;
	}
}
