/*
 * Covers the admin inbox and the SMS chat with the driver. The inbox test pages, sends through
 * d-sendmessage and reloads on an inbox push, with a fixed request queue. The chat tests store an
 * active order and driver in preferences, send through the SMS manager shadow, and deliver replies
 * by building a raw PDU and broadcasting it as the radio would. The shared
 * JaldeTecApplication.messages list collects every sent and received chat message in order, which
 * the assertions index into.
 */
package com.jaldetec.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetec.customers.model.Message;
import com.jaldetec.customers.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 14, 15 and 16: the inbox, SMS chat with the driver, and SMS from the driver while away. */
public class MessagesTest extends AppTest {
    /**
     * The driver's number in local form; the SMS tests send from +6281311112222, which the app
     * must treat as this same number.
     */
    static final String DRIVER_PHONE = "081311112222";

    static String body(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.listview_item_messaging_body_textView)).getText().toString();
    }

    @Test
    public void inboxListsPagesSendsAndReloads() {
        signIn();
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class).setup();
        InboxActivity inbox = controller.get();
        ListView list = (ListView) inbox.findViewById(R.id.inbox_listView);
        // Six rows: a load-older row at position 0 and the messages after it.
        waitFor(() -> list.getCount() == 6);
        // A screen paused once still reloads after a send and on an inbox push.
        controller.pause().resume();
        assertEquals("Tampilkan lebih lawas", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("Promo akhir pekan", body(list, 5));

        ((EditText) inbox.findViewById(R.id.inbox_input_editText)).setText("Halo admin");
        // Waits for the backend to receive the send, then for the list's last row to show the sent
        // text.
        waitForCall("d-sendmessage", inbox.findViewById(R.id.inbox_send_imageView)::performClick);
        waitFor(() -> list.getCount() > 1 && body(list, list.getCount() - 1).equals("Halo admin"));

        // A second message is put on the backend directly, and the inbox-type push must make the
        // screen fetch it with d-getmessage.
        backend.call("d-sendmessage", withMessage("Balasan dari admin"));
        waitForCall("d-getmessage", () -> push("message", "Balasan baru", "type", "inbox"));
        waitFor(() -> list.getCount() > 1 && body(list, list.getCount() - 1).equals("Balasan dari admin"));

        // Older messages go above the shown ones, through the screen's one queue; a reload starts
        // again from the newest page.
        long threads = volleyThreads();
        // The top row asks for older messages, and an unchanged dispatcher thread count shows the
        // request used the existing queue.
        waitForCall("d-getmessage", () -> list.getAdapter().getView(0, null, list).performClick());
        assertEquals(threads, volleyThreads());
        // Ten rows after the older page: the load-older row at 0, older messages from 1, and the
        // reply still last at 9.
        waitFor(() -> list.getCount() == 10);
        assertEquals("Selamat datang di JaldeTec", body(list, 1));
        assertEquals("Pesanan Anda selesai", body(list, 4));
        assertEquals("Balasan dari admin", body(list, 9));
        waitForCall("d-getmessage", () -> push("message", "Balasan baru", "type", "inbox"));
        // The push reload drops the older page and shows six rows again, with the reply last.
        waitFor(() -> list.getCount() == 6 && body(list, 5).equals("Balasan dari admin"));
    }

    @Test
    public void anInboxMessageThatCannotBeSentGoesBackToTheBox() {
        signIn();
        // The bad URL is set after sign-in, which needs the backend, and before the screen starts,
        // so only the send fails.
        Constants.baseUrl = "http://127.0.0.1:1/sync/";
        InboxActivity inbox = start(InboxActivity.class, null);
        EditText input = (EditText) inbox.findViewById(R.id.inbox_input_editText);
        input.setText("Halo admin");
        inbox.findViewById(R.id.inbox_send_imageView).performClick();
        // The failed send must put the text back into the input field.
        waitFor(() -> input.getText().toString().equals("Halo admin"));
    }

    private Map<String, String> withMessage(String text) {
        Map<String, String> p = new HashMap<>(credentials());
        p.put("message", text);
        return p;
    }

    /**
     * Stores active order 55 and driver 101 with DRIVER_PHONE in the preferences the chat screen
     * reads for its header and recipient.
     */
    void activeOrderWithDriver() {
        app.getSharedPreferences("order_info", 0).edit().putString("active_orderId", "55").commit();
        app.getSharedPreferences("driver_info", 0).edit().putString("driverId", "101").putString("name", "Budi Santoso")
                .putString("phone", DRIVER_PHONE).commit();
    }

    /** An incoming SMS as the phone's radio hands it to the app: an ordered broadcast of PDUs. */
    void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        String number = from.replace("+", "");
        // The length byte counts digits, not bytes: 13 for +6281311112222.
        pdu.write(number.length());
        // A leading plus selects the first type byte and is dropped from the digits.
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits are packed two to a byte with each pair swapped, an odd count padded with F:
        // 6281311112222 becomes pairs 62, 81, ..., 2F and bytes 0x26, 0x18, ..., 0xF2.
        String digits = number.length() % 2 == 1 ? number + "F" : number;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The body is UTF-16 big endian, and its length byte is the byte count: the 16 characters
        // of "Oke, saya datang" give 32.
        byte[] ucs2 = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(ucs2.length);
        pdu.write(ucs2, 0, ucs2.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()});
        // The PDU goes in the pdus extra of an ordered broadcast, and ten milliseconds of looper
        // time let the receiver run.
        app.sendOrderedBroadcast(sms, null);
        idleFor(10);
    }

    @Test
    public void chatSendsAnSmsToTheDriverAndListsTheReply() {
        activeOrderWithDriver();
        MessagingActivity chat = start(MessagingActivity.class, null);
        assertEquals("DRIVER : Budi Santoso", text(chat, R.id.order_driver_name_textView));
        ((EditText) chat.findViewById(R.id.messaging_input_editText)).setText("Saya di depan");
        chat.findViewById(R.id.messaging_send_imageView).performClick();
        idleFor(10);
        // The SMS manager shadow records the last text sent, so both the driver's number and the
        // body can be checked.
        assertEquals(DRIVER_PHONE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Saya di depan", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // A sent message's time is a clock time in hours, minutes and seconds.
        assertTrue(JaldeTecApplication.messages.get(0).getTime().matches("\\d+:\\d+:\\d+"));
        // The sent-report broadcast with RESULT_OK must bring up the sent toast.
        assertEquals("Pesan telah dikirim", toastAfter(() -> app.sendOrderedBroadcast(new Intent("SMS_SENT"),
                null, null, null, Activity.RESULT_OK, null, null)));

        receiveSms("+6281311112222", "Oke, saya datang");
        Message last = JaldeTecApplication.messages.get(JaldeTecApplication.messages.size() - 1);
        assertEquals("Oke, saya datang", last.getBody());
        // The reply from the international form of the driver's number joins the sent message, two
        // rows in all.
        assertEquals(2, ((ListView) chat.findViewById(R.id.messaging_listView)).getCount());

        // Before the driver's phone is known nothing can be sent, and the message says so.
        app.getSharedPreferences("driver_info", 0).edit().putString("phone", "").commit();
        MessagingActivity early = start(MessagingActivity.class, null);
        ((EditText) early.findViewById(R.id.messaging_input_editText)).setText("Halo");
        early.findViewById(R.id.messaging_send_imageView).performClick();
        // The unsent message is the third entry in the shared list, and its time holds the
        // not-sent text in place of a clock time.
        assertEquals("Tidak terkirim", JaldeTecApplication.messages.get(2).getTime());
    }

    @Test
    public void leavingTheChatWithoutSendingIsQuiet() {
        activeOrderWithDriver();
        // Going through pause, stop and destroy without sending must not throw; there is no other
        // check.
        Robolectric.buildActivity(MessagingActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void smsFromTheDriverWhileAwayIsNotifiedAndOthersIgnored() {
        activeOrderWithDriver();
        // activityPaused marks the app as away, so a driver SMS goes to a notification.
        JaldeTecApplication.activityPaused();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receiveSms("081399990000", "Promo pulsa");
        assertNull(shadowOf(nm).getNotification(0));
        // An SMS from another number must neither raise a notification nor put its text in the
        // log.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Promo pulsa")));
        receiveSms("+6281311112222", "Sudah sampai");
        // The driver's SMS is notified under id 0 with its body as the notification text.
        assertEquals("Sudah sampai", shadowOf(nm).getNotification(0).extras.getString("android.text"));
    }
}
