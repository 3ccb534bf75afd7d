/*
 * Drives the buyer's car-source screens under Robolectric. Each test seeds a source with Seed,
 * signs a buyer in with Phone, opens CarSourceDetailActivity or OrderCarSourceActivity by id and
 * taps through it, checking texts, toasts, dialogs and the activity started next. Steps the buyer
 * does not take on screen, such as the deposit being paid, the payment confirmed or the car
 * shipped, are made directly on Seed.cs() while holding Phone.state()'s lock. A fresh screen is
 * opened afterwards so that it loads the changed status.
 */
package com.dalrolia.carsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.filter.SelectCityOrProvinceActivity;
import com.dalrolia.filter.XwCityActivity;
import com.dalrolia.my.entity.Address;
import com.dalrolia.pay.PrePayActivity;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.server.CarSourceState.Order;
import com.dalrolia.server.CarSourceState.Source;
import com.dalrolia.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The buyer's side: details, reserving, the order, a finished trade. */
@RunWith(RobolectricTestRunner.class)
public class ReserveOrderTest {

	/**
	 * Builds a new details screen on each call, so calling it again after a state change shows the
	 * reloaded status. The id is passed as a String under FID.
	 */
	private static CarSourceDetailActivity details(Source s) {
		return Phone.open(CarSourceDetailActivity.class,
				new Intent(Phone.app(), CarSourceDetailActivity.class).putExtra("FID", String.valueOf(s.id)));
	}

	private static OrderCarSourceActivity order(Order o) {
		return Phone.open(OrderCarSourceActivity.class,
				new Intent(Phone.app(), OrderCarSourceActivity.class).putExtra("FOrderID", String.valueOf(o.id)));
	}

	@Test
	public void buyerReservesFromTheDetailsThenPaysTheDeposit() {
		Source s = Seed.onSale(Phone.other(), "6", "3", "246");
		User buyer = Phone.signInAs("0");
		CarSourceDetailActivity det = details(s);
		// Here the destination city and its 1500元 fee show at once. In the province case of the
		// next test, nothing is filled in until a city is picked.
		assertEquals("北京市海淀区", Phone.text(det, R.id.city));
		assertEquals("深圳市", Phone.text(det, R.id.tv_car_city));
		assertEquals("1500元", Phone.text(det, R.id.logisticsMoney));
		// Handlers are called directly with a null View. This one only toasts that the seller
		// fixed the destination city, whereas the same call in the next test opens
		// SelectCityOrProvinceActivity.
		det.clickLogistics(null);
		assertEquals("卖家指定售往此城市", Phone.toast());
		Phone.click(det, R.id.iv0);
		assertEquals(s.photos, Phone.next(det, GalleryActivity2.class).getIntent().getSerializableExtra("list"));
		det.clickXwCity(null);
		assertTrue(Phone.texts(Phone.next(det, XwCityActivity.class)).contains("深圳市"));

		Phone.click(det, "我要预定");
		// Reserving asks for the purchase deposit. Confirming the dialog starts PrePayActivity
		// with fromWhere 1 and the new order's id as the String FID, which is how the test learns
		// that id.
		assertEquals("预定成功,请去缴纳买车保证金", Phone.dialogText());
		Phone.ok();
		Intent pay = shadowOf(det).getNextStartedActivity();
		assertEquals(PrePayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(1, pay.getIntExtra("fromWhere", -1));
		int orderId = Integer.parseInt(pay.getStringExtra("FID"));
		// Holding the lock keeps these reads and the direct deposit payment together as one step
		// against other code that locks the same object.
		synchronized (Phone.state()) {
			assertEquals(buyer.id, Seed.cs().order(orderId).buyerId);
			assertEquals(4, s.status);
			// Paying the deposit here is what makes the reopened screen show the ready-to-pay
			// status and the locked countdown.
			Seed.cs().buyerDepositPaid(orderId, "500.00");
		}

		det = details(s);
		assertEquals("预定成功,准备付款", Phone.text(det, R.id.statusTV));
		assertEquals("已锁定", Phone.text(det, R.id.countdown));
		Phone.click(det, "立即购买");
		OrderCarSourceActivity order = Phone.next(det, OrderCarSourceActivity.class);
		// The fee reaches the order screen inside the Serializable CarSource as the bare string
		// 1500, without 元.
		assertEquals("1500", ((CarSource) order.getIntent().getSerializableExtra("carsource")).FLogisticsMoney);
	}

	@Test
	public void aProvinceRegionNeedsACityBeforeBuyingAndCancellingKeepsTheDeposit() {
		Source s = Seed.onSale(Phone.other(), "6", "2", "3");
		Seed.reservedPaid(s, Phone.signInAs("0"));
		CarSourceDetailActivity det = details(s);
		Phone.click(det, "立即购买");
		// Buying is refused until a logistics city is picked, since the fee is computed from that
		// city.
		assertEquals("请先选择物流城市，计算物流物流费", Phone.toast());
		det.clickLogistics(null);
		assertEquals(SelectCityOrProvinceActivity.class.getName(), Phone.started(det));
		Seed.city(det, 0, 0); // the region's province, then its city from the server
		assertEquals("和平区", Phone.text(det, R.id.tv_car_city));
		assertEquals("1500元", Phone.text(det, R.id.logisticsMoney));

		// The title bar's right text is the cancel action. Getting past the no-refund warning with
		// 继续操作 finishes the screen and leaves status 55, which a new details screen reports as
		// cancelled by you.
		Phone.click(det, R.id.global_right_text);
		assertEquals("取消预订，保证金将无法返\n还！是否继续？", Phone.dialogText());
		Phone.inDialog("继续操作");
		assertEquals("您取消了该订单", Phone.toast());
		assertTrue(det.isFinishing());
		assertEquals(55, Seed.status(s));
		assertEquals("你取消了订单", Phone.text(details(s), R.id.statusTV));
	}

	@Test
	public void anOrderGoesFromSubmissionToAFinishedTradeThatTheListShowsDone() throws Exception {
		Source s = Seed.onSale(Phone.other(), "132", "3", "133");
		User buyer = Phone.signInAs("0");
		Order o = Seed.reservedPaid(s, buyer);
		// The coupon exists before the order screen opens, so the screen offers it. Its id is kept
		// to check afterwards that the order took the coupon and marked it used.
		int coupon;
		synchronized (Phone.state()) {
			coupon = Seed.cs().addCoupon(buyer.id, "500");
		}
		CarSourceDetailActivity det = details(s);
		Phone.click(det, "立即购买");
		OrderCarSourceActivity order = Phone.next(det, OrderCarSourceActivity.class);
		assertEquals("使用500.0元购车补贴券抵扣购车款", Phone.text(order, R.id.tv_coupon));
		assertEquals("合计:25.51万元", Phone.text(order, R.id.totalPrice));
		assertEquals("浙江省宁波市", Phone.text(order, R.id.platecity));

		// Each 提交订单 tap stops at the first gap, in this order: recipient, invoice title, ID
		// number, then a valid ID number. The test fills one item at a time to reach each check.
		Phone.click(order, "提交订单");
		assertEquals("请选择一个收件人", Phone.toast());
		order.clickAddress(null);
		Address a = new Address(); // AddressActivity's pick-mode result
		a.name = "张三";
		a.phone = "13800000000";
		a.city = "浙江省宁波市";
		a.detailedAddress = "中山路1号";
		Phone.answer(order, 1010, new Intent().putExtra("address", a));
		assertEquals("收件人：张三", Phone.text(order, R.id.contact_name));
		// The new plate city is stored apart from o.FCity, which below still equals the 132 given
		// to Seed.onSale.
		order.clickPlateCity(null);
		Seed.city(order, 10, 0); // 浙江省杭州市
		assertEquals("浙江省杭州市", Phone.text(order, R.id.platecity));
		order.selectInvoice(null);
		// Choosing an invoice makes the invoice title and the ID number required, as the next taps
		// show.
		Phone.pick(order, "1");
		Phone.click(order, "提交订单");
		assertEquals("请输入发票抬头", Phone.toast());
		Phone.type(order, R.id.invoice_title_ET, "张三");
		Phone.click(order, "提交订单");
		assertEquals("请输入身份证号", Phone.toast());
		Phone.type(order, R.id.FBuyyerIdentity_ET, "110105194912310021");
		Phone.click(order, "提交订单");
		assertEquals("身份证号不正确", Phone.toast());
		// The first ID number is expected to fail the app's check, and this one, differing only in
		// its last character, to pass.
		Phone.type(order, R.id.FBuyyerIdentity_ET, "11010519491231002X");
		Phone.click(order, "提交订单");
		// A valid submission shows a dialog with the account to pay into. Its positive button ends
		// the order screen.
		AlertDialog bank = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("购车协议达成,请于24小时内完成支付!", shadowOf(bank).getTitle());
		assertTrue(shadowOf(bank).getMessage().toString().contains("收款帐号:6222020200112233445"));
		bank.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertTrue(order.isFinishing());
		synchronized (Phone.state()) {
			// Joining five fields into one string lets a single failed assertion show all of them.
			assertEquals("6|132|133|600|25.51", o.status + "|" + o.FCity + "|" + o.FLogisticsCity + "|"
					+ o.FLogisticsMoney + "|" + o.FTotalPrice);
			assertEquals(coupon, o.couponId);
			assertTrue(Seed.cs().coupon(coupon).used);
			assertTrue(o.FAddr.contains("中山路1号"));
		}

		order = order(o);
		assertEquals("预定成功,请付款 浙江省杭州市", Phone.text(order, R.id.statusTV) + " " + Phone.text(order, R.id.platecity));
		Phone.click(order, "已付款，上传凭证");
		Phone.inDialog("从相册选择");
		// A real 40 by 30 PNG file is written so that the returned Uri points at an image the app
		// can read and upload.
		File picture = File.createTempFile("voucher", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Phone.answer(order, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals("上传图片地址成功", Phone.toast());
		synchronized (Phone.state()) {
			// The upload stored the image's URL on the order. The next calls then confirm the
			// payment and ship the car.
			assertTrue(o.paymentVoucherUrl.startsWith("http://img.carshop.example/"));
			Seed.cs().confirmPayment(o.id);
			assertEquals(7, s.status);
			Seed.cs().ship(o.id);
		}

		order = order(o);
		assertEquals("卖家已发货,等待收货", Phone.text(order, R.id.statusTV));
		Phone.click(order, "确认收货");
		// Confirming receipt asks once more with 确定, then reports success, and the source ends at
		// status 9.
		Phone.inDialog("确定");
		assertEquals("确认收货成功", Phone.dialogText());
		assertEquals(9, Seed.status(s));

		MoreCarSourceActivity more = Phone.open(MoreCarSourceActivity.class);
		// Filtered to city 132, the list holds only this source, with its iv_ycj mark showing.
		// Tapping the row opens CarSourceDetailBargainActivity, which shows 25.5万 rather than the
		// order's 25.51万 total.
		Seed.filterCity(more, "132");
		assertEquals(1, Phone.rows(more, R.id.carlist));
		assertEquals(View.VISIBLE, Phone.row(more, R.id.carlist, 0).findViewById(R.id.iv_ycj).getVisibility());
		Phone.tapRow(more, R.id.carlist, 0);
		CarSourceDetailBargainActivity done = Phone.next(more, CarSourceDetailBargainActivity.class);
		assertEquals("车源编号" + s.id, Phone.text(done, R.id.number));
		assertEquals("25.5万", Phone.text(done, R.id.price));
		assertEquals("原版原漆", Phone.text(done, R.id.tv_remark));
	}
}
