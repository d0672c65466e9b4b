/*
 * Maps a JS bridge action name to the fully qualified name of the class that handles it. It tests
 * exact matches and prefixes in order, and falls back to a package derived from the action.
 */
package com.wellebex.plugin;

public class ClassUtil {
	/**
	 * The first branch that matches wins, so specific entries sit above broader prefixes:
	 * "native.chooseImage" and "native.imagePreview" are tested before "native.", which would
	 * otherwise send them to NativeJSAPI. A null action throws NullPointerException at the first
	 * equals.
	 */
	public static String getClassFromName(String action) {
		String className = null;
		// These are exact matches only, so "contact.add", for example, skips this branch and
		// reaches the fallback, giving "com.wellebex.contact.JSAPI.LightJSAPI".
		if (action.equals("native.getContactInfo") || action.equals("contact.list")) {
			className = "com.wellebex.contactgmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("native.showDialog")) {
			className = "com.wellebex.dialoggmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("qrcode.")) {
			className = "com.wellebex.scanninggmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("quote.")) {
			className = "com.wellebex.quotationbase.JSAPI.LightJSAPI";
		} else if (action.equals("native.chooseImage")) { // 选取照片
			className = "com.wellebex.imageacquisition.JSAPI.LightJSAPI";
		} else if (action.equals("native.imagePreview")) { // 预览大图.
			className = "com.wellebex.imageacquisition.JSAPI.LightJSAPI";
		} else if (action.startsWith("native.")) {
			className = "com.wellebex.webgmu.JSAPI.NativeJSAPI";
		} else if (action.startsWith("media.audio.")) {
			className = "com.wellebex.mediagmu.MediaJSAPI";
		} else if (action.startsWith("msbanksct.")) {
			className = "com.wellebex.supportsct.LightJSAPI";
		} else if (action.startsWith("social.")) {
			className = "com.wellebex.sharegmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("head.")) {
			className = "com.wellebex.webgmu.JSAPI.HeadJSAPI";
		} else if (action.startsWith("validate.")) {
			className = "com.wellebex.gesturepasswordgmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("system.")) {
			className = "com.wellebex.JSAPI.SystemJSAPI";
		} else if (action.startsWith("trade.")) {
			className = "com.wellebex.paygmu.JSAPI.PayJSAPI";
		} else if (action.startsWith("push.")) {
			className = "com.wellebex.JSAPI.PushJSAPI";
		} else if (action.startsWith("user")) {
			className = "com.wellebex.JSAPI.UserJSAPI";
		} else if (action.startsWith("face.")) {
			className = "com.wellebex.view.JSAPI.LightJSAPI";
		} else if (action.startsWith("analytics.")) {
			className = "com.wellebex.gmubase.buryingPoint.LightJSAPI";
		} else if (action.startsWith("mystock.")) {
			className = "com.wellebex.mystockgmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("safekeyboard.")) {
			className = "com.wellebex.safekeyboardgmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("tradekeyboard.")) {
			className = "com.wellebex.tradekeyboardgmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("chat.")) {
			className = "com.wellebex.chatgmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("Security.")) {
			className = "com.wellebex.securitymodulegmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("location.")) {
			className = "com.wellebex.locationgmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("file.")) {
			className = "com.wellebex.filegmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("log.")) {
			className = "com.wellebex.JSAPI.LogJSAPI";
		} else if (action.startsWith("rpc.")) {
			className = "com.wellebex.servicegmu.JSAPI.LightJSAPI";
		} else if (action.startsWith("image.save")) {
			className = "com.wellebex.imageacquisition.JSAPI.LightJSAPI";
		} else {

			// Fallback: the package is everything before the last dot. For example, "foo.bar.run"
			// gives "com.wellebex.foo.bar.JSAPI.LightJSAPI". An action with no dot returns null.
			int index = action.lastIndexOf('.');
			if (index != -1) {
				String strPackage = action.substring(0, index);
				className = "com.wellebex." + strPackage + ".JSAPI.LightJSAPI";
			}
		}

		return className;
	}
}
