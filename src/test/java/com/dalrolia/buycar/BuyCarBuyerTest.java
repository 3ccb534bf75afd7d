/*
 * Drives the buyer's screens of the buy-car flow under Robolectric, one test per stage: browsing
 * and filtering the list, publishing a request, managing one's own request, reading and choosing
 * offers, ordering, uploading a payment voucher and viewing a done deal. Each test signs users in
 * and seeds requests and quotes through the statically imported helpers. Where a stage would need
 * another actor, the test sets statuses directly under the state's lock. It then taps the screens
 * and checks both the shown text and the stored request and quote fields.
 */
package com.dalrolia.buycar;

import static com.dalrolia.Phone.*;
import static com.dalrolia.buycar.Desk.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.carsource.select.CarType;
import com.dalrolia.filter.FilterActivity;
import com.dalrolia.my.entity.Address;
import com.dalrolia.pay.PrePayActivity;
import com.dalrolia.server.BuyCarState.FindCar;
import com.dalrolia.server.CarSourceState;
import com.dalrolia.server.User;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.util.Utils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** The buyer's jobs: the list, publishing, the own request, the offers, the order, a done deal. */
@RunWith(RobolectricTestRunner.class)
public class BuyCarBuyerTest {

	/** The tab's list, filtered by brand (FilterActivity's brand picker answered). */
	private static BuyCarActivity filtered(String brand) {
		BuyCarActivity list = Phone.open(BuyCarActivity.class);
		Phone.click(list, R.id.global_left_text);
		FilterActivity filter = Phone.next(list, FilterActivity.class);
		// The brand goes in CarType.L1Content2, which the list sends as its l1Content2 filter.
		// clickBand opens the picker before its answer is delivered with request code 100.
		CarType ct = new CarType();
		ct.L1Content2 = brand;
		filter.clickBand(null);
		answer(filter, 100, new Intent().putExtra("cartype", ct));
		filter.clickOK(null);
		// The filter screen's result is handed back to the list, which then shows only requests of
		// that brand.
		Phone.returnResult(filter, list);
		return list;
	}

	@Test
	public void browseFiltersPagesAndOpensEachRowByOwnerAndStatus() throws Exception {
		User other = signIn("0");
		User buyer = signIn("0");
		// A brand built from the buyer's id keeps requests seeded under other brands out of the
		// filtered list.
		String brand = "品牌" + buyer.id;
		// Eleven listed requests in all (8 + theirs + done + mine), one more than the page of 10,
		// so page 2 holds exactly one row.
		for (int i = 0; i < 8; i++) {
			searching(other, brand);
		}
		FindCar theirs = searching(other, brand);
		FindCar done = searching(other, brand);
		FindCar mine = searching(buyer, brand);
		// Writing status 8 straight into the field makes done a finished deal without walking it
		// through an order.
		synchronized (state()) {
			done.status = 8;
		}
		BuyCarActivity list = filtered(brand);
		assertEquals(10, rows(list, R.id.carlist));
		// Rows follow the asserted order: row 0 is the buyer's own request and opens the owner's
		// screen with its id as FID. Row 1, the status-8 deal, opens the read-only screen, and row
		// 2 opens the public detail screen.
		tapRow(list, R.id.carlist, 0);
		assertEquals("" + mine.id, Phone.next(list, BuyCarDetailActivity_Mine.class).getIntent().getStringExtra("FID"));
		tapRow(list, R.id.carlist, 1);
		Phone.next(list, BuyCarDetailBargainActivity.class);
		tapRow(list, R.id.carlist, 2);
		assertEquals("" + theirs.id, Phone.next(list, BuyCarDetailActivity.class).getIntent().getStringExtra("FID"));
		// Scrolling to the end fetches page 2, which adds the eleventh row.
		scrollToEnd(list, R.id.carlist);
		assertEquals(11, rows(list, R.id.carlist));
		// Resuming reloads page 1 and replaces the rows, so the count drops back to 10.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		Phone.settle();
		assertEquals(10, rows(list, R.id.carlist));
		// The first scroll adds page 2 again; the second gets an empty page, which toasts and
		// leaves 11 rows.
		scrollToEnd(list, R.id.carlist);
		scrollToEnd(list, R.id.carlist);
		assertEquals("没有更多数据", toast());
		assertEquals(11, rows(list, R.id.carlist));
		// An unknown token makes the search reply expired, and the list shows that as a re-login
		// dialog.
		Phone.account().edit().putString("token", "gone").commit();
		list = Phone.open(BuyCarActivity.class);
		assertEquals("登录信息已过期！\n去重新登录", dialogText());
		inDialog("去登录");
		// The login screen starts and the stored token is left empty: a null token would print as
		// "null" and fail the match.
		assertEquals(LoginActivity2.class.getName() + " ", Phone.started(list) + " " + Phone.account().getString("token", null));
	}

	@Test
	public void publishWalksThePickersThenAsksForTheDeposit() {
		User buyer = signIn("0");
		BuyCarActivity list = Phone.open(BuyCarActivity.class);
		Phone.click(list, R.id.global_right_text);
		PublishBuyCarActivity p = Phone.next(list, PublishBuyCarActivity.class);
		// Publishing before a model is chosen is stopped on the phone with a toast.
		p.clickPublish(null);
		assertEquals("请先选择车型", toast());
		// The model comes through three screens: brand row 1, series row 0, then type row 1. Each
		// result is passed back down the chain to the form.
		p.selectCarModel(null);
		Activity band = Phone.next(p);
		tapRow(band, R.id.country_lvcountry, 1);
		Activity series = Phone.next(band);
		tapRow(series, R.id.lv_series, 0);
		pickRow(series, R.id.lv_types, 1);
		Phone.returnResult(series, band);
		Phone.returnResult(band, p);
		// Outside and inside colors are joined as outside/inside, stored as "冰川白/米色".
		p.selectCarOutsideColor(null);
		pickRow(p, R.id.colorList, 1);
		p.selectCarInsideColor(null);
		pickRow(p, R.id.colorList, 2);
		p.selectCarPaifang(null);
		// Each pick's value lands in a stored field: emission "2" as FStandard and invoice "1" as
		// FInvoiceType. The get-car-time pick is checked below as a date about 30 days ahead.
		pick(p, "2");
		p.selectGetCarTime(null);
		pick(p, "2");
		p.selectInvoice(null);
		pick(p, "1");
		p.selectCarCity(null);
		// The city pickers answer with request code 999 and a name and id; ids 3 and 246 become
		// FCity and FLiceneCity.
		answer(p, 999, new Intent().putExtra("cityName", "朝阳区").putExtra("cityId", "3"));
		p.selectPlateCity(null);
		answer(p, 999, new Intent().putExtra("cityName", "深圳市").putExtra("cityId", "246"));
		// 1000.5 exceeds the 1000 (万) cap and is refused by the form itself.
		Phone.type(p, R.id.priceET, "1000.5");
		p.clickPublish(null);
		assertEquals("金额必须小于1000万", toast());
		// 25.567 is stored as 25.56: the form cuts to two decimals instead of rounding up to
		// 25.57.
		Phone.type(p, R.id.priceET, "25.567");
		Phone.type(p, R.id.edt_remark, "白色优先");
		p.clickPublish(null);
		Phone.settle();
		// The request is stored in status 1. Confirming the dialog opens PrePayActivity with
		// fromWhere 2 and the new id as FID.
		assertEquals("发布寻车信息成功,请支付保证金", dialogText());
		ok();
		Intent pay = shadowOf(p).getNextStartedActivity();
		assertEquals(PrePayActivity.class.getName() + " 2", pay.getComponent().getClassName() + " " + pay.getIntExtra("fromWhere", -1));
		synchronized (state()) {
			FindCar f = bc().request(Integer.parseInt(pay.getStringExtra("FID")));
			assertEquals(buyer.id + " 1 奥迪 奥迪A4L 45 TFSI quattro 个性运动型", f.creatorId + " " + f.status + " " + f.L1Content2 + " "
					+ f.L2Content1 + " " + f.FCarModel);
			// 14400 is the FLimitTime the form sends, four hours of search.
			assertEquals("冰川白/米色 2 1 25.56 3 246 白色优先 14400", f.FCarColors + " " + f.FStandard + " "
					+ f.FInvoiceType + " " + f.FPrice + " " + f.FCity + " " + f.FLiceneCity + " " + f.FExtra + " " + f.limitSeconds);
			// FGetCarTime is in epoch seconds, so subtracting now and dividing by 86400 gives days
			// ahead, rounded to 30.
			assertEquals(30, Math.round((Long.parseLong(f.FGetCarTime) - System.currentTimeMillis() / 1000) / 86400.0));
		}
	}

	@Test
	public void ownRequestAsksForItsDepositCountsDownAndRevokesWithTheWarningItsQuotesCallFor() {
		User dealer = signIn("1");
		User buyer = signIn("0");
		// An unpaid request, status 1, opens with a prompt to pay its deposit.
		FindCar unpaid = unpaid(buyer, "奥迪");
		BuyCarDetailActivity_Mine d = open(BuyCarDetailActivity_Mine.class, unpaid.id);
		assertEquals("你还没交保证金,是否现\n在去缴纳保证金", dialogText());
		inDialog("去交保证金");
		Intent pay = shadowOf(d).getNextStartedActivity();
		assertEquals(PrePayActivity.class.getName() + " 2 " + unpaid.id, pay.getComponent().getClassName() + " "
				+ pay.getIntExtra("fromWhere", -1) + " " + pay.getStringExtra("FID"));
		FindCar quoted = searching(buyer, "奥迪");
		// One paid quote makes check/revoke answer flag 2, hence the warning that the deposit is
		// lost. "取消操作" leaves the request standing.
		quoted(dealer, quoted, "24.5");
		d = open(BuyCarDetailActivity_Mine.class, quoted.id);
		Phone.click(d, R.id.deleteBtn);
		assertEquals("已有经销商参与报价,删除该寻车\n信息,订金将无法退还", dialogText());
		inDialog("取消操作");
		synchronized (state()) {
			// Status 5 lies in 4..8, which is flag 3, so revoking is refused and the status stays
			// 5.
			quoted.status = 5;
		}
		Phone.click(d, R.id.deleteBtn);
		assertEquals("异常情况，不能撤销", toast());
		assertEquals(5, status(quoted));
		FindCar f = searching(buyer, "奥迪");
		d = open(BuyCarDetailActivity_Mine.class, f.id);
		// A fresh request with no quotes shows zero dealers, zero quotes and no lowest price.
		assertEquals("国Ⅴ 当前报价0家/0次,最低价无", text(d, R.id.paifang, R.id.checkBtn));
		String before = text(d, R.id.countdown);
		// Moving the clock two seconds must redraw the countdown.
		Phone.later(2000);
		assertNotEquals(before, text(d, R.id.countdown));
		Phone.click(d, R.id.deleteBtn);
		// Flag 1 (no quotes) shows the refund notice. Continuing revokes the request, moves it to
		// 9 and closes the screen.
		assertEquals("暂无经销商报价,删除寻车消\n息,保证金24小时内返还", dialogText());
		inDialog("继续操作");
		assertEquals("撤销寻车成功", dialogText());
		ok();
		assertTrue(d.isFinishing());
		assertEquals(9, status(f));
	}

	@Test
	public void endedRequestIsSearchedAgainFromItsData() {
		FindCar f = searching(signIn("0"), "奥迪");
		synchronized (state()) {
			// Once its time runs out with no quote, the countdown reads "无人报价" and the delete
			// button opens the publish form instead.
			bc().timeRunsOut(f.id);
		}
		BuyCarDetailActivity_Mine d = open(BuyCarDetailActivity_Mine.class, f.id);
		assertEquals("无人报价", text(d, R.id.countdown));
		Phone.click(d, R.id.deleteBtn);
		PublishBuyCarActivity p = Phone.next(d, PublishBuyCarActivity.class);
		// The form is prefilled from the ended request's cities and price.
		assertEquals("朝阳区 深圳市 25.0", text(p, R.id.carcityTV, R.id.platecityTV, R.id.priceET));
		p.selectGetCarTime(null);
		pick(p, "1");
		p.clickPublish(null);
		Phone.settle();
		ok();
		synchronized (state()) {
			// Publishing again makes a new request, found by the FID handed to the deposit screen.
			// It keeps the old series, colors and price and sits in status 1 until paid.
			FindCar again = bc().request(Integer.parseInt(shadowOf(p).getNextStartedActivity().getStringExtra("FID")));
			assertEquals("奥迪A4L 冰川白/黑色 25.0 1", again.L2Content1 + " " + again.FCarColors + " " + again.FPrice + " " + again.status);
		}
	}

	@Test
	public void editIsOfferedUntilADealerQuotes() {
		User dealer = signIn("1");
		User buyer = signIn("0");
		FindCar quoted = searching(buyer, "奥迪");
		quoted(dealer, quoted, "24.5");
		// A request with a paid quote refuses editing with a toast, and no edit screen opens.
		Phone.click(open(BuyCarDetailActivity_Mine.class, quoted.id), R.id.global_right_text);
		assertEquals("已有经销商参与报价,不能编辑", toast());
		FindCar f = searching(buyer, "奥迪");
		BuyCarDetailActivity_Mine d = open(BuyCarDetailActivity_Mine.class, f.id);
		Phone.click(d, R.id.global_right_text);
		EditBuyCarActivity e = Phone.next(d, EditBuyCarActivity.class);
		assertEquals("冰川白 黑色 25.0 广东省深圳市", text(e, R.id.outcolorTV, R.id.incolorTV, R.id.priceET, R.id.platecityTV));
		CarType bmw = new CarType();
		// Model 20102 is looked up in the catalogue, and its brand and series replace the old 奥迪
		// ones.
		bmw.FCarInfoID = "20102";
		e.selectCarModel(null);
		answer(e, 100, new Intent().putExtra("cartype", bmw));
		Phone.type(e, R.id.priceET, "30");
		e.selectGetCarTime(null);
		DatePickerDialog pickDay = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// January 15 of next year; it is stored as epoch seconds, multiplied by 1000 below to
		// format it.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		pickDay.updateDate(year, 0, 15);
		pickDay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.type(e, R.id.invoiceET, "某某公司");
		Phone.type(e, R.id.nameET, "张三");
		Phone.type(e, R.id.cellphoneET, "13800138000");
		// Afterwards FInvoiceType reads 2 with the typed title, and the untouched license city
		// keeps 246.
		e.clickEdit(null);
		Phone.settle();
		assertEquals("编辑寻车信息成功", toast());
		assertTrue(e.isFinishing());
		synchronized (state()) {
			assertEquals("宝马 宝马3系 30.0 2 某某公司 张三 13800138000 246", f.L1Content2 + " " + f.L2Content1 + " " + f.FPrice + " "
					+ f.FInvoiceType + " " + f.FInvoiceTitle + " " + f.FContact + " " + f.FContactTel + " " + f.FLiceneCity);
			assertEquals(year + "-01-15", Utils.getDateTimeByMillisecond(Long.parseLong(f.FGetCarTime) * 1000, "yyyy-MM-dd"));
		}
	}

	@Test
	public void offersAreListedCheapestFirstAndOneIsChosen() {
		User a = signIn("1");
		User b = signIn("2");
		FindCar f = searching(signIn("0"), "奥迪");
		int qa = quoted(a, f, "24.5").id;
		// b's 23.8 is below a's 24.5, so b's quote is the lowest and heads the offer list.
		int qb = quoted(b, f, "23.8").id;
		BuyCarDetailActivity_Mine d = open(BuyCarDetailActivity_Mine.class, f.id);
		assertEquals("当前报价2家/2次,最低价23.8万元", text(d, R.id.checkBtn));
		Phone.click(d, R.id.checkBtn);
		BuyCarCheckOfferActivity offers = Phone.next(d, BuyCarCheckOfferActivity.class);
		ListView lv = (ListView) offers.findViewById(R.id.offerList);
		assertEquals("2 最低报价:23.8万/1次", lv.getCount() + " " + text(row(offers, R.id.offerList, 0), R.id.tv_price));
		// Row 0 is b's quote, and its detail names dealer b.
		tapRow(offers, R.id.offerList, 0);
		BuyCarCheckOfferDetailActivity offer = Phone.next(offers, BuyCarCheckOfferDetailActivity.class);
		assertEquals("23.8万元(含物流费用) 车商" + b.id + " 半年内", text(offer, R.id.money, R.id.tv_userName, R.id.tv_product_date));
		offer.clickOrder(null);
		// Confirming selects b's quote: the request and that quote go to 4, a's quote to 10, and
		// the order screen opens for the request.
		inDialog("确定");
		assertEquals("" + f.id, Phone.next(offer, OrderBuyCarActivity_Mine.class).getIntent().getStringExtra("FID"));
		synchronized (state()) {
			assertEquals("4 4 10", f.status + " " + bc().quote(qb).status + " " + bc().quote(qa).status);
		}
	}

	@Test
	public void screeningBuyerCancelsWithARemark() {
		FindCar f = searching(signIn("0"), "奥迪");
		quoted(signIn("1"), f, "24.5");
		// Later screens act as the request's owner, since the last sign-in was the dealer.
		as(state().user(f.creatorId));
		synchronized (state()) {
			// Time running out with a quote on the request puts the offers screen into its
			// screening stage.
			bc().timeRunsOut(f.id);
		}
		BuyCarCheckOfferActivity offers = open(BuyCarCheckOfferActivity.class, f.id);
		assertTrue(text(offers, R.id.countdown).startsWith("筛选中:"));
		Phone.type(offers, R.id.et_mark, "价格太高");
		// The first clickAgree leaves the cancel button disabled; the second turns it back before
		// the cancel click.
		offers.clickAgree(null);
		assertFalse(offers.findViewById(R.id.clickCancel).isEnabled());
		offers.clickAgree(null);
		Phone.click(offers, R.id.clickCancel);
		// The remark typed in et_mark is saved as FCancelRemark with the revoke.
		inDialog("继续操作");
		assertEquals("撤销寻车成功", dialogText());
		synchronized (state()) {
			assertEquals("9 价格太高", f.status + " " + f.FCancelRemark);
		}
	}

	@Test
	public void chosenOfferIsOrderedWithAddressInvoiceAndIdNumber() {
		User dealer = signIn("1");
		User buyer = signIn("0");
		FindCar f = searching(buyer, "奥迪");
		// chosen sets the request and quote straight to 4, an order waiting to be submitted.
		chosen(f, quoted(dealer, f, "24.5"), 4);
		synchronized (state()) {
			CarSourceState.of(state()).addCoupon(buyer.id, "500");
		}
		OrderBuyCarActivity_Mine o = open(OrderBuyCarActivity_Mine.class, f.id);
		assertEquals("交易已达成，准备付款 提交订单 广州市", text(o, R.id.tv_status, R.id.actionBtn, R.id.fromAddress));
		o.clickAgree(null); // the coupon is switched off, so none goes with the order
		Phone.click(o, R.id.actionBtn);
		// Without an address the order is stopped on the phone.
		assertEquals("请选择收货地址", dialogText());
		ok();
		o.clickAddress(null);
		Address a = new Address();
		a.name = "王五";
		a.phone = "13700137000";
		a.city = "深圳市";
		a.detailedAddress = "南山路2号";
		// The address picker answers with request code 1010, and FReceiptAddr becomes the city
		// plus the detailed address.
		answer(o, 1010, new Intent().putExtra("address", a));
		Phone.type(o, R.id.invoiceTitleET, "王五");
		o.selectInvoice(null);
		// Invoice type 1 needs an ID number.
		pick(o, "1");
		// These digits fail the app's ID-number check; the same digits ending in X pass.
		Phone.type(o, R.id.FIdentityET, "110105194912310021");
		Phone.click(o, R.id.actionBtn);
		assertEquals("身份证号不正确", dialogText());
		ok();
		Phone.type(o, R.id.FIdentityET, "11010519491231002X");
		Phone.click(o, R.id.actionBtn);
		assertEquals("下单成功，请去线下支付", dialogText());
		// Two ok() calls close the dialogs after the order, and the screen ends with result code
		// 889.
		ok();
		ok();
		assertEquals(889, shadowOf(o).getResultCode());
		synchronized (state()) {
			// Status is 5 and FCouponID is empty, because the coupon was switched off.
			assertEquals("5 王五 深圳市南山路2号 1 11010519491231002X ", f.status + " " + f.FReceiptMan + " " + f.FReceiptAddr + " "
					+ f.FInvoiceType + " " + f.FIdentity + " " + f.FCouponID);
		}
	}

	@Test
	public void paymentVoucherIsUploadedThenTheCarIsReceived() throws Exception {
		User dealer = signIn("1");
		FindCar f = searching(signIn("0"), "奥迪");
		// In status 5 the order is submitted and awaiting payment, so the action button uploads a
		// voucher.
		chosen(f, quoted(dealer, f, "24.5"), 5);
		OrderBuyCarActivity_Mine o = open(OrderBuyCarActivity_Mine.class, f.id);
		assertEquals("已付款，上传凭证", text(o, R.id.actionBtn));
		Phone.click(o, R.id.actionBtn);
		Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_photo));
		// A small temp file is offered as the chosen image, and its Uri is returned to the order
		// screen.
		File img = File.createTempFile("voucher", ".jpg");
		FileOutputStream out = new FileOutputStream(img);
		out.write(new byte[] {1, 2, 3, 4});
		out.close();
		answer(o, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		assertEquals("上传图片地址成功", dialogText());
		assertEquals(View.GONE, o.findViewById(R.id.actionBtn).getVisibility());
		synchronized (state()) {
			assertTrue(f.paymentVoucherUrl.startsWith("http://img.carshop.example/"));
			// The operator accepts the voucher and ships the car, so the reopened order offers to
			// confirm receipt.
			bc().checkVoucher(f.id, true);
			bc().ship(f.id);
		}
		o = open(OrderBuyCarActivity_Mine.class, f.id);
		assertEquals("卖家已发货，等待收货 确认收货", text(o, R.id.tv_status, R.id.actionBtn));
		Phone.click(o, R.id.actionBtn);
		ok();
		assertEquals("确认收货成功,交易完成", dialogText());
		// Confirming receipt moves the request and its quote to 8.
		assertEquals(8, status(f));
	}

	@Test
	public void doneDealShowsReadOnlyAndOthersAreNotShown() {
		User dealer = signIn("1");
		FindCar f = searching(signIn("0"), "奥迪");
		// The read-only deal screen answers only for status 8, so a searching request fails to
		// load.
		open(BuyCarDetailBargainActivity.class, f.id);
		assertEquals("获取寻车详情失败", toast());
		chosen(f, quoted(dealer, f, "24.5"), 8);
		BuyCarDetailBargainActivity b = open(BuyCarDetailBargainActivity.class, f.id);
		assertEquals("寻车编号:" + f.id + " 奥迪 奥迪A4L 冰川白/黑色 北京市朝阳区", text(b, R.id.number, R.id.name, R.id.color, R.id.city));
	}
}
