/*
 * Checks that starting Glide applies the module declared in the manifest, by reading the decode
 * format it ends up with.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideAppliesTheManifestModuleWhenItStarts() throws Exception {
        // Glide.get builds the singleton on its first call, which is when modules are applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's own default is PREFER_RGB_565; only GlideConfiguration asks for ARGB_8888.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDecodeFormat is not public, so it must be made accessible before invoke.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
