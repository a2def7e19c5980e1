/*
 * Tests the app's helpers under Robolectric with native graphics, so Paint measurements and Bitmap
 * pixels are real rather than shadowed. The encryption test covers ProtectedEncryption's round
 * trip through a temporary file and the result when the key is made from a different first
 * argument. The bitmap test checks the size and ink of BitmapGenerator's text bitmap. The last
 * test checks the country table and NetworkState's online check before and after the active
 * network is removed.
 */
package com.mirelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;

import com.mirelin.util.BitmapGenerator;
import com.mirelin.util.CountriesNames;
import com.mirelin.util.NetworkState;
import com.mirelin.utilities.ProtectedEncryption;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.SecretKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void protectedFileDecodesOnlyWithItsKey() throws Exception {
        // The key comes from the three strings, so a key regenerated from the same three, as a
        // later check does, must decode the same bytes.
        SecretKey key = ProtectedEncryption.generateKey("1234", "device", "356938035643809");
        File file = folder.newFile("config.bin");

        byte[] written = ProtectedEncryption.saveFile("server list", file, key);

        assertTrue(java.util.Arrays.equals(written, Files.readAllBytes(file.toPath())));
        // ISO-8859-1 maps each byte to one char, so the plain text would show up as a substring if
        // it were stored unencrypted.
        assertFalse(new String(written, "ISO-8859-1").contains("server list"));
        assertEquals("server list", ProtectedEncryption.decodeFile(file, key));
        assertEquals("server list", ProtectedEncryption.decodeFile(written, ProtectedEncryption.generateKey("1234", "device", "356938035643809")));
        // A key from a different first argument makes decodeFile return the string "Null" rather
        // than throw.
        assertEquals("Null", ProtectedEncryption.decodeFile(file, ProtectedEncryption.generateKey("9999", "device", "356938035643809")));
    }

    @Test
    public void textBitmapFitsTheUpperCaseText() {
        Bitmap bitmap = BitmapGenerator.getTextAsBitmap("abc", 40f, Color.RED);

        Paint paint = new Paint();
        paint.setTextSize(40f);
        // The width is the measured width of the upper-cased text, rounded to nearest, so the
        // generator upper-cases "abc"; a measure of 70.6, for example, gives 71.
        assertEquals((int) (paint.measureText("ABC") + 0.5f), bitmap.getWidth());
        // The height adds 25 to the ascent-to-descent span of the text before the same rounding.
        assertEquals((int) (-paint.ascent() + paint.descent() + 0.5f + 25f), bitmap.getHeight());
        boolean drawn = false;
        for (int x = 0; x < bitmap.getWidth() && !drawn; x++) {
            for (int y = 0; y < bitmap.getHeight() && !drawn; y++) {
                // Any pixel other than 0 (fully transparent black) counts as drawn, and both loops
                // stop at the first one.
                drawn = bitmap.getPixel(x, y) != 0;
            }
        }
        assertTrue(drawn);
    }

    @Test
    public void countriesAndNetworkState() {
        assertEquals("United Arab Emirates", CountriesNames.getCountries().get("AE"));
        assertNotEquals(0, CountriesNames.getCountries().size());

        assertTrue(NetworkState.isOnline());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info on the shadow, isOnline must report offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isOnline());
    }
}
