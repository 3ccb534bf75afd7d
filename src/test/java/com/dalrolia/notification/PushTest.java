package com.dalrolia.notification;

import static com.dalrolia.my.Screens.signIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.server.User;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push messages through MyApplication's handlers: which are shown, and where a tap on one leads. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	static PushAgent push() {
		PushAgent push = PushAgent.getInstance(Phone.app());
		push.enable(null);
		Phone.settle();
		return push;
	}

	static UMessage msg(int builder, String custom) {
		UMessage m = new UMessage();
		m.title = "佳佳购车";
		m.text = "您有一条新消息";
		m.builder_id = builder;
		m.custom = custom;
		return m;
	}

	@Test
	public void aPushFromOneselfOrForOtherUserTypesIsNotShownBuilderOneIsTheAppsOwn() {
		User u = signIn();
		Phone.account().edit().putString("FType", "2").commit();
		PushAgent push = push();
		assertEquals(0, push.dispatchMessage(msg(1, "{\"ext\":\"" + u.id + "\"}")));
		assertEquals(0, push.dispatchMessage(msg(1, "{\"userType\":\"[1,5]\"}")));
		NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification own = shadowOf(nm).getNotification(push.dispatchMessage(msg(1, "{\"userType\":\"[2,5]\",\"ext\":\"1\"}")));
		assertEquals(R.layout.notification_view, own.contentView.getLayoutId());
		assertNull(shadowOf(nm).getNotification(push.dispatchMessage(msg(0, "{\"userType\":\"-1\"}"))).contentView);
	}

	@Test
	public void aTappedPushOpensTheScreenItsActionNames() {
		int[] r = MessagesTest.records(signIn());
		String[][] cases = {{"\"isTag\":1,\"action\":1,\"FInfoID\":\"77\"", "BuyCarDetailActivity", "FID", "77"},
				{"\"action\":1,\"FInfoID\":\"" + r[0] + "\"", "BuyCarDetailActivity_Mine", "FID", "" + r[0]},
				{"\"action\":2,\"FOrderID\":\"" + r[2] + "\"", "OrderBuyCarActivity", "FOrderID", "" + r[2]},
				{"\"action\":3,\"FInfoID\":\"" + r[3] + "\"", "CarSourceDetailActivity_Mine", "FID", "" + r[3]},
				{"\"action\":4,\"FOrderID\":\"" + r[5] + "\"", "OrderCarSourceActivity", "FOrderID", "" + r[5]},
				{"\"action\":5,\"FInfoID\":\"" + r[0] + "\"", "BuyCarCheckOfferActivity", null, null},
				{"\"action\":9", "MainActivity", null, null}};
		PushAgent push = push();
		for (String[] c : cases) {
			push.clickNotification(push.dispatchMessage(msg(0, "{" + c[0] + "}")));
			Phone.settle();
			Intent i = shadowOf((Application) Phone.app()).getNextStartedActivity();
			assertEquals(c[0], c[1], i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
			if (c[2] != null) {
				assertEquals(c[3], i.getStringExtra(c[2]));
			} else if (c[1].startsWith("BuyCar")) {
				assertEquals("" + r[0], ((BuyCar) i.getSerializableExtra("buycar")).FID);
			}
		}
		Phone.account().edit().putString("userID", "").commit();
		push.clickNotification(push.dispatchMessage(msg(0, "{" + cases[4][0] + "}")));
		assertEquals("com.dalrolia.MainActivity",
				shadowOf((Application) Phone.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
