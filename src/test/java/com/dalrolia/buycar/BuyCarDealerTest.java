/*
 * Robolectric tests of the dealer side of a buy-car request, driving BuyCarDetailActivity,
 * BuyCarOfferActivity and OrderBuyCarActivity while the Desk helpers seed the server's
 * BuyCarState. Each test signs in several accounts in turn, and the one signed in last is the one
 * the screens act as. Server records are read and changed only inside synchronized (state()).
 * text() joins several views' texts with spaces, so one assertion checks a whole line of a screen.
 */
package com.dalrolia.buycar;

import static com.dalrolia.Phone.*;
import static com.dalrolia.buycar.Desk.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.my.MyDelegateActivity;
import com.dalrolia.pay.PrePayActivity;
import com.dalrolia.server.BuyCarState.FindCar;
import com.dalrolia.server.BuyCarState.Quote;
import com.dalrolia.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dealer's jobs: quoting on a request (price, rank, lower prices), the dealer's order. */
@RunWith(RobolectricTestRunner.class)
public class BuyCarDealerTest {

	/**
	 * Opens with extra FID set to the request id, as Desk.open does for every screen except
	 * OrderBuyCarActivity.
	 */
	private static BuyCarDetailActivity detail(FindCar f) {
		return open(BuyCarDetailActivity.class, f.id);
	}

	@Test
	public void certifiedDealerQuotesPaysAndQuotesLower() {
		FindCar f = searching(signIn("0"), "奥迪");
		User rival = signIn("2");
		User dealer = signIn("1");
		BuyCarDetailActivity d = detail(f);
		// A fresh request: no dealer has quoted yet, so the dealer's own part reads as not quoted.
		assertEquals("国Ⅴ 25.0万元 当前报价0家0次,我尚未报价", text(d, R.id.paifang, R.id.price, R.id.offer));
		Phone.click(d, R.id.offerBtn);
		BuyCarOfferActivity o = Phone.next(d, BuyCarOfferActivity.class);
		assertEquals("国Ⅴ 第1次", text(o, R.id.paifang, R.id.tv_FQuoteCount));
		// The photo tip opens a chooser dialog, and its pick button starts a picker. Answering
		// that picker with an 8×8 bitmap under extra "data" makes the screen upload the bitmap.
		Phone.click(o, R.id.tv_msgtip);
		Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick));
		answer(o, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertEquals("上传成功", toast());
		o.selectCarCity(null);
		// The city answer carries the name, id 244 and province, and id 244 is what the quote
		// record is expected to hold below.
		answer(o, 999, new Intent().putExtra("cityName", "广州市").putExtra("cityId", "244").putExtra("privinceName", "广东省"));
		o.clickSendTime(null);
		pick(o, "2");
		Phone.type(o, R.id.et_price, "23.456");
		Phone.click(o, R.id.btn_tj);
		assertEquals("报价成功,去支付保证金！", dialogText());
		ok();
		Intent pay = shadowOf(o).getNextStartedActivity();
		// The first quote leads to paying a deposit: PrePayActivity with fromWhere 4 and the new
		// quote's id as FID.
		assertEquals(PrePayActivity.class.getName() + " 4", pay.getComponent().getClassName() + " " + pay.getIntExtra("fromWhere", -1));
		int orderId = Integer.parseInt(pay.getStringExtra("FID"));
		synchronized (state()) {
			Quote q = bc().quote(orderId);
			// The typed price 23.456 is stored as 23.45, not 23.46, so the price is cut to two
			// decimals rather than rounded.
			assertEquals("1 23.45 244 半年内 " + dealer.id, q.status + " " + q.FPrice + " " + q.FCity + " " + q.FCreateDate + " " + q.sellerId);
			assertTrue(q.photos.get(0).startsWith("http://img.photos.example/"));
			// The deposit is marked paid directly on the server rather than through the payment
			// screen.
			bc().quoteDepositPaid(orderId, "500.00");
		}
		// A rival's paid quote of 23.0, below the dealer's 23.45, puts the dealer second: two
		// dealers, two quotes.
		quoted(rival, f, "23.0");
		d = detail(f);
		assertEquals("当前报价2家2次,我的报价23.45万/1次，排名2 重新报价", text(d, R.id.offer, R.id.offerBtn));
		Phone.click(d, R.id.offerBtn);
		o = Phone.next(d, BuyCarOfferActivity.class);
		// The second quote starts from the last price. Submitting it unchanged is refused, because
		// each new price must be lower.
		assertEquals("第2次 23.45", text(o, R.id.tv_FQuoteCount, R.id.et_price));
		Phone.click(o, R.id.btn_tj);
		assertEquals("报价必须比上一次少", toast());
		Phone.type(o, R.id.et_price, "22.8");
		Phone.click(o, R.id.btn_tj);
		assertEquals("报价成功,等待买家筛选！", dialogText());
		ok();
		// Handing the offer screen's result back makes the detail screen start MyDelegateActivity
		// with item 1.
		Phone.returnResult(o, d);
		Intent mine = shadowOf(d).getNextStartedActivity();
		assertEquals(MyDelegateActivity.class.getName() + " 1", mine.getComponent().getClassName() + " " + mine.getIntExtra("item", 0));
		synchronized (state()) {
			// The same quote record is updated: the new price replaces the old one and count rises
			// to 2.
			assertEquals("22.8 2", bc().quote(orderId).FPrice + " " + bc().quote(orderId).count);
		}
	}

	@Test
	public void quotingIsRefusedUncertifiedAfterThreePricesAndOnceTheSearchEnded() {
		User buyer = signIn("0");
		FindCar f = searching(buyer, "奥迪");
		// An account of type "0" is refused as uncertified.
		signIn("0");
		Phone.click(detail(f), R.id.offerBtn);
		assertEquals("该功能只对认证用户开放", dialogText());
		User dealer = signIn("2");
		synchronized (state()) {
			// Setting count to 3 puts the dealer at the limit without three real submissions.
			quoted(dealer, f, "24.0").count = 3;
		}
		Phone.click(detail(f), R.id.offerBtn);
		assertEquals("同一个寻车，最多只能报价三次", dialogText());
		// Type "5" has not quoted. The search ends only after the detail screen loaded, so quoting
		// is still offered there, and the refusal appears only when the price is submitted.
		signIn("5");
		BuyCarDetailActivity d = detail(f);
		synchronized (state()) {
			bc().timeRunsOut(f.id);
		}
		Phone.click(d, R.id.offerBtn);
		BuyCarOfferActivity o = Phone.next(d, BuyCarOfferActivity.class);
		o.selectCarCity(null);
		answer(o, 999, new Intent().putExtra("cityName", "广州市").putExtra("cityId", "244").putExtra("privinceName", "广东省"));
		Phone.type(o, R.id.et_price, "20");
		Phone.click(o, R.id.btn_tj);
		assertEquals("寻车已结束,不能报价", toast());
	}

	@Test
	public void dealersOrderHidesTheBuyerUntilPaidThenReminds() {
		User buyer = signIn("0");
		FindCar f = searching(buyer, "奥迪");
		User dealer = signIn("1");
		Quote q = quoted(dealer, f, "24.5");
		// At status 5 the request holds the receiver name and invoice title, which the order
		// screen masks until the buyer pays.
		chosen(f, q, 5);
		OrderBuyCarActivity o = open(OrderBuyCarActivity.class, q.id);
		assertEquals("已被预订，等待买家付款 收件人：*** 某某贸*******公司", text(o, R.id.tv_status, R.id.contact_name, R.id.invoice_title_ET));
		synchronized (state()) {
			// A voucher URL plus a passed check is what reveals the buyer's details the next time
			// the screen opens.
			bc().request(f.id).paymentVoucherUrl = "http://img.carshop.example/v.jpg";
			bc().checkVoucher(f.id, true);
		}
		o = open(OrderBuyCarActivity.class, q.id);
		assertEquals("收件人：李四 车源完善，提醒客服", text(o, R.id.contact_name, R.id.actionBtn));
		Phone.click(o, R.id.actionBtn);
		assertEquals("您的请求已通知客服", dialogText());
		synchronized (state()) {
			// The reminder is recorded as the quote id and the dealer id joined by a colon.
			assertTrue(bc().reminders().contains(q.id + ":" + dealer.id));
		}
	}
}
