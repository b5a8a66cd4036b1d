/*
 * Issues a service card, activates it with the signed-in account, and then checks both card
 * screens. The list screen must show the single card, and its click intent opens the detail
 * screen. The detail screen must show the code, the time-limit type, a QR image that decodes to
 * the code, and the account's phone among its activated users.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obvifen.R;
import com.obvifen.ServerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Service cards: the account's cards are listed; a card shows its QR code and the users it activated. */
@RunWith(RobolectricTestRunner.class)
public class ShareServiceActivityTest {

    @Test
    public void listsTheAccountsCardsAndShowsOneWithItsQrCodeAndUsers() throws Exception {
        FreshApp.start();
        ServerSession session = new ServerSession();
        // The card is issued on the server side, and its code is what both screens are later
        // checked against.
        String code = session.servers.issueServiceCard(30);
        JsonObject use = new JsonObject();
        use.addProperty("authCode", code);
        // Activating with this account's token makes the account the card's one activated user,
        // which the count and user list rely on.
        session.post("/api/activation/authorizationCode/activate", use, session.token);

        ShareServiceActivity cards = Robolectric.buildActivity(ShareServiceActivity.class).setup().get();
        ListView list = cards.findViewById(R.id.lv_cards);
        // The list fills asynchronously, so the test waits for exactly one card.
        ServerSession.await(() -> list.getAdapter().getCount() == 1);
        // Without measure and layout the ListView creates no child rows, so getChildAt(0) would be
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith(code));
        list.performItemClick(list.getChildAt(0), 0, 0);

        CarDetailActivity card = Robolectric.buildActivity(CarDetailActivity.class,
                shadowOf(cards).getNextStartedActivity()).setup().get();
        assertEquals(code, AboutOurActivityTest.text(card, R.id.tv_code));
        assertEquals(card.getString(R.string.share_type, card.getString(R.string.type_time_limit)),
                AboutOurActivityTest.text(card, R.id.tv_type));
        // The QR image is read back pixel by pixel, and ZXing must decode it to exactly the card's
        // code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // The activated users load separately, so the count text is polled until it reads 1.
        ServerSession.await(() -> AboutOurActivityTest.text(card, R.id.tv_count).equals(card.getString(R.string.activate_count, 1)));
        RecyclerView users = card.findViewById(R.id.rv_list);
        // RecyclerView also binds its rows only after layout.
        users.measure(0, 0);
        users.layout(0, 0, 480, 800);
        assertEquals(session.phone, ((TextView) users.getChildAt(0).findViewById(R.id.tv_number)).getText().toString());
    }
}
