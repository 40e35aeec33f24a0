/*
 * Robolectric tests of the PIN-code sign-in flow against PlatformServer. The first test chains an
 * SMS request and a commit; each listener writes its outcome into one shared AtomicReference,
 * which is polled and then cleared. It then checks what the commit left in OAuthStorage, the
 * authorizer and CoreData. The second test feeds an SmsReceiver broadcasts built by sms, which
 * hand-encodes a PDU so that the sender check and PIN extraction run on real bytes.
 */
package net.talveren.asdk.core.auth.pincode;

import static net.talveren.asdk.core.notifications.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.OAuthStorage;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.HeaderIterator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.platform.PaymentEndpoints;
import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PincodeTest {
    /**
     * Used both for the SMS request and to fetch the PIN from PaymentEndpoints.pin, so the commit
     * sends the PIN tied to the same number.
     */
    static final String TEL = "09012345678";

    @Test
    public void smsPinCommitStoresTheReturnedToken() throws Exception {
        PlatformServer.start();
        final AtomicReference<String> result = new AtomicReference<String>();
        Pincode pincode = new Pincode();
        pincode.requestSMS(null, "JP", TEL, 1990, 4, 1, 0, new Pincode.RequestListener() {
            public void onSuccess() {
                result.set("sent");
            }

            public void onFailure(int status, HeaderIterator headers, String message) {
                result.set("failure " + status);
            }
        });
        await(() -> result.get() != null);
        assertEquals("sent", result.get());
        // Cleared so the next await waits for the commit's outcome instead of passing at once on
        // the stale "sent".
        result.set(null);
        pincode.commit(null, "JP", TEL, PaymentEndpoints.pin(TEL), "nick", 1990, 4, 1, 0, new Pincode.CommitListener() {
            public void onSuccess() {
                result.set("committed");
            }

            public void onFailure(int status, HeaderIterator headers, String message) {
                result.set("failure " + status);
            }
        });
        await(() -> result.get() != null);
        assertEquals("committed", result.get());
        // A fresh OAuthStorage reads what the commit persisted, and its user id must match the one
        // the authorizer holds.
        OAuthStorage storage = new OAuthStorage(RuntimeEnvironment.getApplication());
        assertEquals(storage.getUserId(), Injector.getInstance(IAuthorizer.class).getOAuthUserId());
        assertEquals(true, Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken());
        assertEquals("61", CoreData.get("authBit"));
    }

    @Test
    public void smsReceiverHandsOnAPinFromAnAllowedSenderOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final AtomicReference<String> pin = new AtomicReference<String>();
        SmsReceiver receiver = new SmsReceiver(new SmsReceiver.SmsListener() {
            public void onReceived(String pinCode) {
                pin.set(pinCode);
            }
        });
        context.registerReceiver(receiver, receiver.getIntentFilter());
        context.sendBroadcast(sms("0999999999", "PIN: 4321"));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // listener can have run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(pin.get());
        context.sendBroadcast(sms("0120000000", "PIN: 1234"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234", pin.get());
    }

    /** An SMS_RECEIVED broadcast holding one GSM SMS-DELIVER PDU (7-bit text, national number). */
    static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The length byte counts digits, not the bytes written below: "0120000000" gives 10.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits go in pairs, so an odd count is padded with F: "123" becomes "123F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written low nibble first: "01" gives 0x10, and "3F" gives 0xF3.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[] { 0x62, 0x21, 0x31, 0, 0, 0, 0 }, 0, 7);
        // User data length counts characters, not bytes: "PIN: 1234" gives 9, though it packs into
        // 8 bytes.
        pdu.write(text.length());
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            // Each character adds 7 bits above those still pending, and whole bytes are flushed
            // low byte first. For "PI", 'P' leaves 0x50 in 7 bits; 'I' then makes 0x24D0 in 14
            // bits, which writes 0xD0 and keeps 0x24 in 6 bits.
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits form a final partial byte: 9 characters are 63 bits, which is 7 full bytes
        // plus one byte holding 7 bits.
        if (bits > 0) {
            pdu.write(acc & 0xff);
        }
        // The platform's SMS_RECEIVED broadcast carries its PDUs as an Object array under "pdus";
        // one is enough here.
        return new Intent(SmsReceiver.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { pdu.toByteArray() });
    }
}
