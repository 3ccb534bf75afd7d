/*
 * Robolectric tests of publishing a car source and of the seller's later screens for it. Helpers
 * walk the model picker and check that publishing hands over to the deposit screen. An in-memory
 * media provider and the photo helper stock the phone's picture store for the album picker. The
 * tests fill the publish form through the real activities and then check the stored Source. Server
 * records are read and changed only under the Phone.state() lock, and a seller's actions are
 * followed from refusal, republishing and approval through to cancelling.
 */
package com.dalrolia.carsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.GridView;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.filter.SelectCarCityActivity;
import com.dalrolia.filter.SelectCarProvinceActivity;
import com.dalrolia.pay.PrePayActivity;
import com.dalrolia.selectphoto.AlbumActivity;
import com.dalrolia.selectphoto.ShowAllPhotoActivity;
import com.dalrolia.server.CarSourceState.Order;
import com.dalrolia.server.CarSourceState.Source;
import com.dalrolia.server.User;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.user.SelectApplyCerActivity;
import com.dalrolia.util.AlbumHelper;
import com.qiniu.android.storage.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** Publishing a car source and the seller's views of it. */
@RunWith(RobolectricTestRunner.class)
public class PublishCarSourceTest {

	/** Brand -> series -> the first model, or the custom model, from the server's catalogue. */
	private static void pickModel(PublishCarSourceActivity pub, boolean custom) throws Exception {
		// The custom model is the last row of the type list. Picking it needs the typed model name
		// before the result is returned.
		pub.selectCarModel(null);
		Activity band = Phone.next(pub);
		Phone.tapRow(band, R.id.country_lvcountry, "奥迪");
		Activity series = Phone.next(band);
		Phone.tapRow(series, R.id.lv_series, 0);
		Activity type = Phone.next(series);
		Phone.tapRow(type, R.id.lv_types, custom ? Phone.rows(type, R.id.lv_types) - 1 : 0);
		if (custom) {
			Seed.custom(type, R.id.et_carModel, "2017款 自定义版");
		}
		// Results go back innermost first, type to series to brand to the form, so each screen
		// sees its child's answer before returning its own.
		Phone.returnResult(type, series);
		Phone.returnResult(series, band);
		Phone.returnResult(band, pub);
	}

	/** The seller's deposit step follows publishing: PrePayActivity for fromWhere 0; returns the FID. */
	private static int depositStarted(PublishCarSourceActivity pub) {
		// Dismissing the success dialog is what starts the deposit screen. A seller's deposit uses
		// fromWhere 0.
		Phone.ok();
		Intent pay = shadowOf(pub).getNextStartedActivity();
		assertEquals(PrePayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(0, pay.getIntExtra("fromWhere", -1));
		return Integer.parseInt(pay.getStringExtra("FID"));
	}

	@Test
	public void dealerPublishesFromTheHomeTabThenPaysTheDeposit() throws Exception {
		User dealer = Phone.signInAs("2");
		CarsourceActivity home = Phone.open(CarsourceActivity.class);
		Phone.click(home, "我要卖车");
		PublishCarSourceActivity pub = Phone.next(home, PublishCarSourceActivity.class);
		pickModel(pub, false);
		assertEquals("奥迪A4L35 TFSI 自动标准型", Phone.text(pub, R.id.tv_car_type));
		pub.selectCarOutsideColor(null);
		Activity colors = Phone.next(pub);
		Phone.tapRow(colors, R.id.colorList, 1);
		Phone.returnResult(colors, pub);
		pub.selectCarInsideColor(null);
		colors = Phone.next(pub);
		Phone.tapRow(colors, R.id.colorList, 2);
		Phone.returnResult(colors, pub);
		pub.selectGetCarTime(null);
		Phone.pick(pub, "3");
		pub.selectCarPaifang(null);
		Phone.pick(pub, "2");
		pub.selectCarPublishDuration(null);
		Phone.pick(pub, "48");
		Phone.type(pub, R.id.priceET, "25.555");
		// Typing 25.555 leaves 25.55 in the field, so digits past two decimals are dropped as they
		// are typed.
		assertEquals("25.55", Phone.text(pub, R.id.priceET));
		pub.selectCarCity(null);
		Seed.city(pub, 0, 5);
		assertEquals("海淀区", Phone.text(pub, R.id.cityTV));
		pub.selectCarCity2(null);
		SelectCarProvinceActivity region = Phone.next(pub, SelectCarProvinceActivity.class);
		// Province row 18, then city rows 0 and 2. The field shows the first city followed by 等,
		// and FLogisticsCity holds both ids joined by a comma.
		Phone.tapRow(region, R.id.lv_province, 18); // 广东省
		Phone.click(region, R.id.global_right_text); // 下一步
		SelectCarCityActivity cities = Phone.next(region, SelectCarCityActivity.class);
		Phone.tapRow(cities, R.id.lv_province, 0);
		Phone.tapRow(cities, R.id.lv_province, 2);
		Phone.click(cities, R.id.global_right_text);
		Phone.returnResult(cities, region);
		Phone.returnResult(region, pub);
		assertEquals("广州市等", Phone.text(pub, R.id.cityTV2));
		Phone.click(pub, R.id.iv0);
		Phone.inDialog("拍照");
		// The camera result carries a 40x30 bitmap in its data extra, which is uploaded right
		// away.
		Phone.answer(pub, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertEquals("上传成功", Phone.toast());
		Phone.pickPhoto(pub, R.id.iv4); // one of 其他图片

		Phone.click(pub, "发布");
		assertEquals("发布车源信息成功,请交保证金", Phone.dialogText());
		int fid = depositStarted(pub);
		synchronized (Phone.state()) {
			Source s = Seed.cs().source(fid);
			assertEquals(dealer.id, s.creatorId);
			assertEquals(1, s.status);
			assertEquals("10101", s.FCarInfoID);
			assertEquals("冰川白/米色", s.FCarColors);
			// FLeftTime 172800 is the 48-hour duration picked above in seconds (48 x 3600).
			// FCreateDate 1年内 comes from production-date choice "3".
			assertEquals("25.55|2|1年内|172800|6|3|244,246", String.join("|", s.FPrice, s.FStandard,
					s.FCreateDate, s.FLeftTime, s.FCity, s.FCityType, s.FLogisticsCity));
			assertTrue(s.photos.get(0).startsWith("http://img.carsource.example/"));
			assertEquals(1, s.photos.size());
			assertTrue(s.otherPhotos.get(0).startsWith("http://img.carsource.example/"));
			// Paying the seller's deposit moves the source from status 1 to 2.
			Seed.cs().sellerDepositPaid(fid, "200.00");
			assertEquals(2, s.status);
		}
	}

	@Test
	public void sellingIsForCertifiedDealersAndTheFormIsCheckedInOrder() throws Exception {
		CarsourceActivity home = Phone.open(CarsourceActivity.class);
		Phone.click(home, "我要卖车");
		// Without a signed-in user, selling starts the login screen before any other check.
		assertEquals(LoginActivity2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		Phone.signInAs("0");
		Phone.click(home, "我要卖车");
		assertEquals("目前我要卖车功能只对4S店认证和平行进口车商认证开放,不便之处敬请谅解!", Phone.dialogText());
		Phone.inDialog("去认证");
		assertEquals(SelectApplyCerActivity.class.getName(), Phone.started(home));
		// An account whose FType is "4" gets the pending-review message instead of the
		// certification prompt.
		Phone.account().edit().putString("FType", "4").commit();
		Phone.click(home, "我要卖车");
		assertEquals("4S店认证审核中，审核通过之后即可开启卖车功能", Phone.dialogText());

		User dealer = Phone.signInAs("5");
		PublishCarSourceActivity pub = Phone.open(PublishCarSourceActivity.class);
		String[] expected = {"请先选择车型", "请先选择车辆生产日期", "请先选择外部颜色", "请先选择内饰颜色", "请选择排放标准",
				"请输入车源价格", "金额必须小于1000万", "请选择所在城市", "请选择销往地区", "拒绝易行车市协议,无法发布车源"};
		// Each publish attempt reports the first unmet check. The step then fixes only that one,
		// so the asserted messages prove the order in which the form is checked.
		for (int step = 0; step < expected.length; step++) {
			Phone.click(pub, "发布");
			assertEquals(expected[step], Phone.toast());
			switch (step) {
			case 0: pickModel(pub, true); break;
			case 1: pub.selectGetCarTime(null); Phone.pick(pub, "6"); break;
			case 2: pub.selectCarOutsideColor(null); Seed.custom(pub, R.id.et_carColor, "哑光灰"); break; // no catalogue colours
			case 3: pub.selectCarInsideColor(null); Seed.custom(pub, R.id.et_carColor, "红黑"); break;
			case 4: pub.selectCarPaifang(null); Phone.pick(pub, "1"); break;
			// 1000.5 fills the price but fails the next check, the limit; step 6 then sets a valid
			// price.
			case 5: Phone.type(pub, R.id.priceET, "1000.5"); break;
			case 6: Phone.type(pub, R.id.priceET, "31"); break;
			case 7: pub.selectCarCity(null); Phone.answer(pub, 999, new Intent().putExtra("cityName", "天河区").putExtra("cityId", "247")); break;
			case 8: pub.selectCarCity2(null);
				Phone.answer(pub, 999, new Intent().putExtra("cityName", "广东省").putExtra("cityId", "20").putExtra("type", "2"));
				// The agreement starts out accepted, so this click turns it off and the next
				// attempt is refused for that. The default step turns it back on.
				Phone.click(pub, R.id.iv_agree); break;
			default: Phone.click(pub, R.id.iv_agree);
			}
		}
		Phone.click(pub, "发布");
		int fid = depositStarted(pub);
		synchronized (Phone.state()) {
			Source s = Seed.cs().source(fid);
			assertEquals(dealer.id, s.creatorId);
			// The custom model leaves FCarInfoID at 0. FCityType 2 and FLogisticsCity 20 come from
			// the region answer's type and cityId extras.
			assertEquals("0|2017款 自定义版|哑光灰/红黑|2|20", String.join("|", s.FCarInfoID, s.FCarModel,
					s.FCarColors, s.FCityType, s.FLogisticsCity));
		}
	}

	@Test
	public void sellerSeesEachStatusRepublishesARefusalAndCancels() {
		User seller = Phone.signInAs("2");
		// The seed's last two arguments become FCityType and FLogisticsCity, as the status check
		// after republishing shows.
		Source s = Seed.onSale(seller, "6", "2", "3");
		synchronized (Phone.state()) {
			s.status = 2;
			Seed.cs().refuse(s.id, "照片不清晰");
		}
		Intent byId = new Intent(Phone.app(), CarSourceDetailActivity_Mine.class).putExtra("FID", String.valueOf(s.id));
		CarSourceDetailActivity_Mine mine = Phone.open(CarSourceDetailActivity_Mine.class, byId);
		assertEquals("审核未通过", Phone.text(mine, R.id.statusTV));
		// A refused source shows its refusal reason where the countdown normally is.
		assertEquals("原因:照片不清晰", Phone.text(mine, R.id.countdown));
		assertEquals("天津市", Phone.text(mine, R.id.tv_xw_city));
		Phone.click(mine, R.id.leftBtn); // 重新提交
		PublishCarSourceActivity pub = Phone.next(mine, PublishCarSourceActivity.class);
		assertEquals("天津市等", Phone.text(pub, R.id.cityTV2));
		Phone.type(pub, R.id.priceET, "24.8");
		Phone.click(pub, "发布");
		assertEquals("发布车源信息成功", Phone.dialogText());
		Phone.ok();
		// Returning the publish result finishes the detail screen, so a fresh one is opened for
		// the next status.
		Phone.returnResult(pub, mine);
		assertTrue(mine.isFinishing());
		synchronized (Phone.state()) {
			// Republishing keeps status 2 and the region fields; only the new price 24.8 replaces
			// the old one.
			assertEquals("2|24.8|2|3", s.status + "|" + s.FPrice + "|" + s.FCityType + "|" + s.FLogisticsCity);
			Seed.cs().approve(s.id);
		}
		mine = Phone.open(CarSourceDetailActivity_Mine.class, byId);
		assertEquals("车源发布中", Phone.text(mine, R.id.statusTV));
		Phone.click(mine, R.id.global_right_img); // 发布, then back without publishing
		// The publish button only starts the form. It is taken and not finished, so the source
		// stays as it was.
		assertEquals(PublishCarSourceActivity.class.getName(), Phone.take(mine));
		Phone.click(mine, R.id.leftBtn); // 取消车源
		assertEquals("还没有人报价，取消该车源信\n息,保证金将在24小时内返还", Phone.dialogText());
		Phone.inDialog("继续操作");
		assertEquals("取消我的车源成功", Phone.dialogText());
		// Cancelling a source that has no offers leaves status 15, which the reopened screen shows
		// as cancelled by the seller.
		assertEquals(15, Seed.status(s));
		assertEquals("你取消了该车源", Phone.text(Phone.open(CarSourceDetailActivity_Mine.class, byId), R.id.statusTV));

		Source sold = Seed.onSale(seller, "6", "3", "2");
		Order o = Seed.reservedPaid(sold, Phone.other());
		synchronized (Phone.state()) {
			o.FTotalPrice = "25.56";
			o.FLogisticsCity = o.FCity = "2";
			o.FInvoiceType = "2";
			// At state 7 the seller's order screen shows payment done. The totals and the buyer's
			// city come from the order fields set just above.
			Seed.cs().move(sold, o, 7);
		}
		OrderCarSourceActivity_Mine order = Phone.open(OrderCarSourceActivity_Mine.class,
				new Intent(Phone.app(), OrderCarSourceActivity_Mine.class).putExtra("FID", String.valueOf(sold.id)));
		assertEquals("付款成功,准备发货", Phone.text(order, R.id.statusTV));
		assertEquals("25.56万元", Phone.text(order, R.id.totalPrice));
		assertEquals("西城区", Phone.text(order, R.id.toAddress));
	}

	/** The phone's picture store as AlbumHelper reads it: the media provider's image and thumbnail tables. */
	public static class PhoneMedia extends ContentProvider {
		/**
		 * In-memory database that lives as long as the provider. It is created in onCreate, which
		 * runs before any query.
		 */
		private SQLiteDatabase db;

		/**
		 * Only the two tables that queries and inserts are routed to are created.
		 */
		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER)");
			db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT)");
			return true;
		}

		/**
		 * The table is chosen by the URI's last path segment. The images content URI ends in
		 * "media" and the thumbnails URI in "thumbnails", so both reach their own table.
		 */
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return db.query(uri.getLastPathSegment(), columns, where, args, null, null, order);
		}

		/**
		 * The new row id is appended to the URI the caller passed; a failed insert returns -1 and
		 * that is appended too.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
		}

		/**
		 * Updates are ignored and report zero rows changed.
		 */
		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}

		/**
		 * Deletes are ignored and report zero rows removed.
		 */
		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** A w x h picture file in the folder, listed in the phone's picture store. */
	private static void photo(String folder, int w, int h, long added) throws Exception {
		// The width goes into the file name, so two pictures in one folder only clash if they have
		// the same width.
		File f = new File(Phone.app().getExternalFilesDir(null), folder + "/IMG_" + w + ".jpg");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ContentValues v = new ContentValues();
		v.put(Images.Media.DATA, f.getPath());
		// The folder's hash code is the bucket id, so every picture saved to one folder lands in
		// the same album bucket.
		v.put(Images.Media.BUCKET_ID, folder.hashCode());
		v.put(Images.Media.BUCKET_DISPLAY_NAME, folder);
		v.put(Images.Media.DATE_ADDED, added);
		Phone.app().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	@Test
	public void republishingAddsAPhotoFromTheAlbumWhichIsUploadedAndSent() throws Exception {
		// The provider is registered under the media authority, so the photo inserts below reach
		// PhoneMedia's tables.
		Robolectric.setupContentProvider(PhoneMedia.class, "media");
		// Camera gets the later date_added. The test later finds the Download folder at grid
		// position 1 and picks its only picture.
		photo("Camera", 64, 48, 200);
		photo("Download", 30, 20, 100);
		AlbumHelper.getHelper().init(Phone.app()); // the helper keeps the folders it read first, and statics outlive a test
		AlbumHelper.getHelper().getImagesBucketList(true);
		User seller = Phone.signInAs("2");
		Source s = Seed.onSale(seller, "6", "2", "3");
		synchronized (Phone.state()) {
			s.status = 2;
			Seed.cs().refuse(s.id, "照片太少");
		}
		CarSourceDetailActivity_Mine mine = Phone.open(CarSourceDetailActivity_Mine.class,
				new Intent(Phone.app(), CarSourceDetailActivity_Mine.class).putExtra("FID", String.valueOf(s.id)));
		Phone.click(mine, R.id.leftBtn); // 重新提交
		PublishCarSourceActivity pub = Phone.next(mine, PublishCarSourceActivity.class);
		// The source has one photo, so only slot 1 is offered and slot 2 is hidden until it is
		// filled.
		assertEquals(View.GONE, pub.findViewById(R.id.iv2).getVisibility());
		Phone.click(pub, R.id.iv1); // the slot after the source's one photo
		Phone.inDialog("从相册选择");
		AlbumActivity album = Phone.next(pub, AlbumActivity.class);
		GridView folders = (GridView) album.findViewById(R.id.fileGridView);
		View download = folders.getAdapter().getView(1, null, folders);
		assertEquals("Download", Phone.text(download, R.id.name));
		Phone.click(download);
		ShowAllPhotoActivity grid = Phone.next(album, ShowAllPhotoActivity.class);
		GridView pictures = (GridView) grid.findViewById(R.id.showallphoto_myGrid);
		pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
		// One picture chosen out of a limit of three.
		assertEquals("完成(1/3)", Phone.text(grid, R.id.ok_button));
		Phone.click(grid, R.id.ok_button);
		Phone.returnResult(grid, album);
		Phone.returnResult(album, pub);
		assertEquals("上传成功", Phone.toast());
		assertEquals(View.VISIBLE, pub.findViewById(R.id.iv2).getVisibility()); // photo in slot 1, slot 2 offered

		Phone.click(pub, "发布");
		assertEquals("发布车源信息成功", Phone.dialogText());
		String url;
		synchronized (Phone.state()) {
			// The album pick is appended after the existing photo, giving two photos with the new
			// one at index 1.
			assertEquals(2, s.photos.size());
			url = s.photos.get(1);
		}
		assertTrue(url, url.startsWith("http://img.carsource.example/"));
		// The stored file's key is the part of the URL between the host marker and the query; 9 is
		// that marker's length.
		File stored = UploadManager.getStoredFile(url.substring(url.indexOf(".example/") + 9, url.indexOf('?')));
		Bitmap uploaded = BitmapFactory.decodeFile(stored.getPath());
		// The uploaded picture keeps 30x20, so the Download picture was sent at its original size.
		assertEquals("30x20", uploaded.getWidth() + "x" + uploaded.getHeight());
	}
}
