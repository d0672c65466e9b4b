/*
 * Checks how ClassUtil.getClassFromName turns a JS action name into the handler class that serves
 * it. Known actions map to fixed module classes, and an exact action is matched before the
 * "native." prefix. Other dotted names use their part before the last dot as the package, and a
 * name with no dot gives null.
 */
package com.wellebex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ClassUtilTest {

    @Test
    public void mapsActionsToHandlerClasses() {
        assertEquals("com.wellebex.sharegmu.JSAPI.LightJSAPI", ClassUtil.getClassFromName("social.share"));
        assertEquals("com.wellebex.servicegmu.JSAPI.LightJSAPI", ClassUtil.getClassFromName("rpc.call"));
        // the exact action wins over the "native." prefix that follows it
        assertEquals("com.wellebex.imageacquisition.JSAPI.LightJSAPI", ClassUtil.getClassFromName("native.chooseImage"));
        assertEquals("com.wellebex.webgmu.JSAPI.NativeJSAPI", ClassUtil.getClassFromName("native.other"));
        // For example, foo.bar.run keeps foo.bar and gives com.wellebex.foo.bar.JSAPI.LightJSAPI.
        assertEquals("com.wellebex.foo.bar.JSAPI.LightJSAPI", ClassUtil.getClassFromName("foo.bar.run"));
        assertNull(ClassUtil.getClassFromName("nodot"));
    }
}
