package com.raltatia.datacollection.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.Constants;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SendRulesTest {

    /** RFC 4231 test case 2; the key reaches computeHmac in base64. */
    @Test
    public void hmacIsUppercaseHexHmacSha256OfTheBody() {
        assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
                SendSingleDb.computeHmac("what do ya want for nothing?".getBytes(StandardCharsets.UTF_8), "SmVmZQ=="));
    }

    /** 12 h to 72 h after the last send: all conditions, then fewer after 42 h, none after 72 h. */
    @Test
    public void theSendWindowRelaxesItsConditionsForOneCheckAtATime() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        AppContext.context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("sendingPreference", SendConditions.NetworkPreference.ALWAYS_ALLOW_3G.name()).commit();
        Field preference = SendConditions.PreferenceHolder.class.getDeclaredField("preference");
        preference.setAccessible(true);
        preference.set(null, null);
        long hour = 3600000L;
        long now = System.currentTimeMillis();

        assertFalse(SendConditions.isTimeWindowOpen(now - 6 * hour, 12 * hour, 72 * hour));
        assertFalse(SendConditions.isTimeWindowOpen(now - 20 * hour, 12 * hour, 72 * hour));
        assertTrue(SendConditions.isTimeWindowOpen(now - 50 * hour, 12 * hour, 72 * hour));
        assertFalse(SendConditions.isTimeWindowOpen(now - 20 * hour, 12 * hour, 72 * hour));
        assertTrue(SendConditions.isTimeWindowOpen(now - 80 * hour, 12 * hour, 72 * hour));
    }
}
