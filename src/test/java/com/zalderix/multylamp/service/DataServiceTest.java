/*
 * Checks that DataService.send broadcasts ACTION_DATA_SEND with the target addresses and a frame
 * built from the two type values and the payload. It also checks that the frame meets the length
 * and checksum rules readMessage applies.
 */
package com.zalderix.multylamp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    @Test
    public void sendBroadcastsAFrameThatReadMessageAccepts() {
        Application app = RuntimeEnvironment.getApplication();
        DataService.getInstance().send(app, "10.0.0.5", 161, 3, 255, 128, 0);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.zalderix.multylamp.service.ACTION_DATA_SEND", intent.getAction());
        assertArrayEquals(new String[]{"10.0.0.5"}, intent.getStringArrayExtra("ips"));
        byte[] frame = intent.getByteArrayExtra("cmd");
        assertArrayEquals(new byte[]{(byte) 0xfe, (byte) 0xef, 6, (byte) 161, 3, (byte) 255, (byte) 128, 0, (byte) 0xdc}, frame);

        // readMessage: length counts the bytes after it; checksum over type1, type2 and payload.
        int length = frame[2] & 0xff;
        assertEquals(frame.length - 3, length);
        int sum = (frame[3] & 0xff) + (frame[4] & 0xff);
        // The bytes are added signed, but this still matches because only the low byte is
        // compared: 161 + 3 - 1 - 128 + 0 = 35, and 35 xor 0xff is 0xdc.
        for (int i = 5; i < 3 + length - 1; i++) sum += frame[i];
        assertEquals((sum ^ 0xff) & 0xff, frame[frame.length - 1] & 0xff);
    }
}
