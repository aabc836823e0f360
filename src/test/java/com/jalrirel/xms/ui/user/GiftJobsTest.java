/*
 * Covers the gift shop ActivityExchangeGift, the gift detail ActivityGiftInfo with its exchange
 * dialog, and ActivityMyGifts. Points are earned through NetManager calls before an exchange, and
 * each outcome is checked on screen and by asking the server for the user's applied gifts.
 * giftInfo opens a detail by id and waits until its title is filled in; exchangeDialog taps 兑换 and
 * returns the newest dialog, so the exchange tests share both. Refusals are covered for a missing
 * gift id, too few points, empty stock, and a reply that lacks the gift yet must still close the
 * loading dialog.
 */
package com.jalrirel.xms.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrirel.xms.R;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.ActivityMainTab;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J47 the gift shop, J48 exchanging a gift for points, J49 my exchanged gifts. */
public class GiftJobsTest extends UserJobs {

    /**
     * Opens the detail of the gift with this id, once its title is shown.
     */
    static ActivityGiftInfo giftInfo(String giftId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGiftInfo.class).putExtra("giftId", giftId);
        ActivityGiftInfo info = Robolectric.buildActivity(ActivityGiftInfo.class, intent).setup().get();
        // Details load asynchronously; an empty title means the reply has not been applied yet.
        waitFor(() -> text(info, R.id.aty_gift_info_title).length() > 0);
        return info;
    }

    /** Taps 兑换 and returns the dialog with the contact data and its two buttons. */
    static Dialog exchangeDialog(ActivityGiftInfo info) {
        click(info, R.id.aty_gift_info_exchange);
        // getLatestDialog returns the most recently created dialog, so it has to be read straight
        // after the click, before any other dialog opens.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void j47_browseTheGiftShop() {
        newUser();
        ActivityMainTab main = userTab();
        click(main, R.id.user_goods_layout);
        ActivityExchangeGift shop = next(main, ActivityExchangeGift.class);
        // A new user has earned nothing yet, so the header shows 0 points.
        assertEquals("我的积分：0分", text(shop, R.id.gift_listview_header_my_score));
        ListView gifts = ((PullToRefreshListView) shop.findViewById(R.id.activity_exchange_gift_listview)).getRefreshableView();
        // Each row holds two gifts; the second cover in the row with 保温杯 is expected to open gift
        // "2".
        row(gifts, "保温杯").findViewById(R.id.gift_item_cover2).performClick();
        assertEquals("2", shadowOf(shop).getNextStartedActivity().getStringExtra("giftId"));

        // Selecting past the headers by two scrolls the third row into view; with five gifts that
        // row holds only the fifth.
        gifts.setSelection(gifts.getHeaderViewsCount() + 2); // the fifth gift, alone in the last row
        View last = row(gifts, "限量公仔");
        // The empty right half of the last row stays INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, ((View) last.findViewById(R.id.gift_item_cover2).getParent()).getVisibility());
        assertTrue(texts(last).contains("100|"));

        // The two header menus open the earn-points screen and the list of my gifts.
        click(shop, R.id.gift_listview_header_menu1);
        assertEquals(ActivityEarnScore.class.getName(), started(shop));
        click(shop, R.id.gift_listview_header_menu2);
        assertEquals(ActivityMyGifts.class.getName(), started(shop));
    }

    @Test
    public void j48_exchangeAGiftForPoints() throws Exception {
        // The first user's phone is kept so it can log back in after a second new user redeems its
        // invite code.
        String phone = newUser();
        String code = inviteCode();
        newUser();
        call(cb -> NetManager.checkInviteCode(code, cb)); // 20 points to the friend who invited
        login(phone, "123456");
        // 50 points in all match the price of the bag asserted below, so the exchange uses them up
        // exactly.
        call(cb -> NetManager.pickTask(6, cb)); // and 30 for the invite task: 50 in all

        ActivityExchangeGift shop = start(ActivityExchangeGift.class);
        ListView gifts = ((PullToRefreshListView) shop.findViewById(R.id.activity_exchange_gift_listview)).getRefreshableView();
        row(gifts, "星梦定制帆布袋").findViewById(R.id.gift_item_cover1).performClick();
        ActivityGiftInfo info = next(shop, ActivityGiftInfo.class);
        waitFor(() -> "星梦定制帆布袋".equals(text(info, R.id.aty_gift_info_title)));
        assertEquals("50", text(info, R.id.aty_gift_info_price));
        assertTrue(text(info, R.id.aty_gift_info_remain).matches("剩余\\d+件"));
        assertEquals("结束时间：2030-12-31", text(info, R.id.aty_gift_info_end_date));

        // Confirming in the dialog sends the exchange; success toasts, opens ActivityMyGifts and
        // finishes the detail screen.
        exchangeDialog(info).findViewById(R.id.dialog_view_for_exchange_gift_ok).performClick();
        waitForToast("兑换成功~");
        assertEquals(ActivityMyGifts.class.getName(), started(info));
        assertTrue(info.isFinishing());
        assertEquals(0, me().getInt("point"));
        // The newest application is read back from the server: gift "1" with status 0.
        JSONObject applied = new JSONObject(call(cb -> NetManager.getUserApplyGift(0, cb))).getJSONArray("giftList").getJSONObject(0);
        assertEquals("1", applied.getString("id"));
        assertEquals(0, applied.getInt("status"));
    }

    @Test
    public void anExchangeIsRefusedWithoutPointsOrStock() throws Exception {
        // Without a giftId extra the screen toasts at once and finishes.
        Activity noGift = Robolectric.buildActivity(ActivityGiftInfo.class, new Intent()).setup().get();
        assertTrue(noGift.isFinishing());
        assertEquals("数据出错~", lastToast());

        newUser();
        ActivityGiftInfo bag = giftInfo("1");
        Dialog dialog = exchangeDialog(bag);
        assertEquals("联系人：", ((TextView) dialog.findViewById(R.id.dialog_view_for_exchange_gift_menu1)).getText().toString());
        // The jump button leads to ActivityMyInfo, where the contact data shown in the dialog is
        // kept.
        dialog.findViewById(R.id.dialog_view_for_exchange_gift_jump).performClick();
        assertEquals(ActivityMyInfo.class.getName(), started(bag));
        // The same new user still has 0 points, so the bag is refused.
        exchangeDialog(bag).findViewById(R.id.dialog_view_for_exchange_gift_ok).performClick();
        waitForToast("积分不足：400");
        // Gift "5" shows no stock left, so its exchange is refused and the screen stays open.
        ActivityGiftInfo soldOut = giftInfo("5");
        assertEquals("剩余0件", text(soldOut, R.id.aty_gift_info_remain));
        exchangeDialog(soldOut).findViewById(R.id.dialog_view_for_exchange_gift_ok).performClick();
        waitForToast("库存不足：400");
        assertFalse(soldOut.isFinishing());
        // Neither refusal may leave an application behind on the server.
        assertEquals(0, new JSONObject(call(cb -> NetManager.getUserApplyGift(0, cb))).getJSONArray("giftList").length());
    }

    @Test
    public void aGiftReplyWithoutTheGiftClosesTheSpinner() {
        // Inside the block each reply is an empty JSON object, so the detail gets no gift;
        // waitForReplies keeps the request inside the block.
        replying("{}", () -> {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGiftInfo.class).putExtra("giftId", "1");
            Robolectric.buildActivity(ActivityGiftInfo.class, intent).setup();
            waitForReplies();
        });
        // The loading dialog must be dismissed even though no gift could be shown.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void j49_myExchangedGifts() {
        // The demo account is expected to have one applied gift, shown with the text 申请成功.
        loginDemo();
        ActivityExchangeGift shop = start(ActivityExchangeGift.class);
        click(shop, R.id.gift_listview_header_menu2);
        ActivityMyGifts mine = next(shop, ActivityMyGifts.class);
        ListView gifts = ((PullToRefreshListView) mine.findViewById(R.id.aty_my_goods_listview)).getRefreshableView();
        View first = row(gifts, "申请成功");
        assertEquals("50", ((TextView) first.findViewById(R.id.my_gift_item_score1)).getText().toString());
        // The row's second half is GONE, since only one gift sits in it.
        assertEquals(View.GONE, first.findViewById(R.id.my_gift_item_layout2).getVisibility());
        first.findViewById(R.id.my_gift_item_cover1).performClick();
        assertEquals("1", shadowOf(mine).getNextStartedActivity().getStringExtra("giftId"));
    }
}
