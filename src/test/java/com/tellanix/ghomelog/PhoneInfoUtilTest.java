/*
 * Checks the device description PhoneInfoUtil builds under Robolectric: JSON fields match Build
 * values and getInfo, a null context gives an empty string, and the su check agrees with the test
 * host's PATH.
 */
package com.tellanix.ghomelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.tellanix.ghomelog.model.PhoneInfoUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoUtilTest {

    @Test
    public void infoJsonDescribesThePhone() throws Exception {
        JSONObject info = new JSONObject(PhoneInfoUtil.getInfoJson(RuntimeEnvironment.getApplication()));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("systemVersion"));
        assertTrue(Long.parseLong(info.getString("ram")) > 0);
        // metrics must be two numbers joined by *, such as 1080*1920.
        assertTrue(info.getString("metrics").matches("\\d+\\*\\d+"));
        // mac is expected to be empty in this environment.
        assertEquals("", info.getString("mac"));
        // The JSON and the map from getInfo must report the same androidId.
        assertEquals(PhoneInfoUtil.getInfo(RuntimeEnvironment.getApplication()).get("androidId"), info.getString("androidId"));
    }

    @Test
    public void infoJsonOfNullContextIsEmpty() {
        assertEquals("", PhoneInfoUtil.getInfoJson(null));
    }

    @Test
    public void checkSuFileFindsSuOnThePath() {
        boolean onPath = false;
        // Computes the expected answer on the host: 1 when any PATH directory holds an executable
        // su, else 0.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            onPath |= new File(dir, "su").canExecute();
        }
        assertEquals(onPath ? 1 : 0, PhoneInfoUtil.checkSuFile());
    }
}
