/*
 * Opens the shop, tutorial list, tutorial picture and feedback screens with the intents and
 * preferences their callers supply, and checks what each does with the API. The shop URL is read
 * from the API's app info and saved the way app start saves it. Published news decides the
 * tutorial list, and a published image decides the picture screen. The feedback text is expected
 * as the last log line the API received.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.model.UserModel;
import com.obvifen.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** Shop, tutorials (list and picture) and feedback, each opened as its caller opens it. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void shopTutorialsAndFeedbackDoTheirPart() throws Exception {
        FreshApp.start();
        ServerSession session = new ServerSession();
        // Every published URL and expected load is built on this base, so the assertions compare
        // against the actual server address.
        String base = "http://" + session.servers.apiAddress();

        // shop: the store address the app start kept from the app info
        PrefsHelper.setShopUrl(FreshApp.get(session, "/api/app/info").getAsJsonObject().get("storeUrl").getAsString());
        Activity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Passes only if the storeUrl the API gave resolves to this server's /store.
        assertEquals(base + "/store", shadowOf((WebView) shop.findViewById(R.id.wv)).getLastLoadedUrl());
        assertEquals(shop.getString(R.string.shop_title), AboutOurActivityTest.text(shop, R.id.tv_title_name));

        // tutorials: the articles of category 3; one opens as a web page
        session.servers.api.publishNews(3, "Wearing the patch", base + "/news/1");
        session.servers.api.publishNews(1, "Company news", base + "/news/2");
        TutorialsActivity tutorials = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        ListView list = tutorials.findViewById(R.id.lv_tutorials);
        ServerSession.await(() -> list.getAdapter().getCount() == 1);
        // With a null view and an id of 0, only position 0 picks the article.
        list.performItemClick(null, 0, 0);
        // The intent the list started is replayed into AbnormalActivity, which must show that
        // article's title and URL.
        Activity article = Robolectric.buildActivity(AbnormalActivity.class, shadowOf(tutorials).getNextStartedActivity()).setup().get();
        assertEquals("Wearing the patch", AboutOurActivityTest.text(article, R.id.tv_title_name));
        assertEquals(base + "/news/1", shadowOf((WebView) article.findViewById(R.id.wv)).getLastLoadedUrl());

        // tutorial picture (home banner, type 0): scrolled to its end, its button closes it
        BufferedImage picture = new BufferedImage(1080, 2400, BufferedImage.TYPE_INT_RGB);
        // The picture is encoded as PNG bytes, and the server returns those bytes under the name
        // tutorials0.jpg.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        session.servers.api.publishImage("tutorials0.jpg", png.toByteArray());
        TutorialsImagesActivity images = Robolectric.buildActivity(TutorialsImagesActivity.class,
                new Intent().putExtra("type", 0)).setup().get();
        View view = images.findViewById(R.id.iv_tutorials_image);
        // the picture has arrived when the view holds its decoder (the view shows nothing else of it)
        java.lang.reflect.Field decoder = view.getClass().getDeclaredField("mDecode");
        decoder.setAccessible(true);
        // Reflection on mDecode is the only sign the image has loaded. Touches sent before that
        // would have nothing to scroll.
        ServerSession.await(() -> decoder.get(view) != null);
        // Robolectric gives a view no size until it is measured and laid out, and scrolling needs
        // a fixed 360 by 600 frame.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 600);
        // Each of the two swipes presses at y=590 and moves up in 50-pixel steps (540, 490 down to
        // 40, eleven moves), then releases at 0. This drags the picture toward its end.
        for (int swipe = 0; swipe < 2; swipe++) {
            touch(view, MotionEvent.ACTION_DOWN, 590);
            for (int y = 540; y >= 0; y -= 50) {
                touch(view, MotionEvent.ACTION_MOVE, y);
            }
            touch(view, MotionEvent.ACTION_UP, 0);
        }
        // A tap in the middle of the view, after scrolling, is expected to hit the close button
        // and finish the screen.
        touch(view, MotionEvent.ACTION_DOWN, 340);
        touch(view, MotionEvent.ACTION_UP, 340);
        assertTrue(images.isFinishing());

        // feedback from the Mine page: the contact is the user's phone; the text reaches the server
        UserModel user = new UserModel();
        // The Mine page passes the user as the "UserModel" extra, and the contact field is filled
        // from its phone.
        user.phone = session.phone;
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class,
                new Intent().putExtra("UserModel", user)).setup().get();
        assertEquals(session.phone, ((EditText) feedback.findViewById(R.id.et_contact)).getText().toString());
        ((TextView) feedback.findViewById(R.id.et_feedback)).setText("The strap is too short");
        feedback.findViewById(R.id.tv_right).performClick();
        ServerSession.await(feedback::isFinishing);
        // The feedback is sent as a log entry, so the newest line the API logged must carry it.
        JsonObject line = session.servers.api.logs.get(session.servers.api.logs.size() - 1);
        assertEquals("FeedBackActivity", line.get("className").getAsString());
        // The message is "contact:" plus the phone, then ",feedback:" plus the typed text.
        assertEquals("contact:" + session.phone + ",feedback:The strap is too short", line.get("msg").getAsString());
    }

    /**
     * Sends one touch at x=180, the middle of the 360-wide view. The down time and event time are
     * both now, and the event is recycled after dispatch.
     */
    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 180, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
