package com.dalrolia.util;

/**
 * Endpoint paths for the server API. Every entry is built from URL_PREFIX when the class is first
 * loaded. Paths ending in "/" are meant to have an id or key appended by the caller. Paths without
 * one are used as they stand. Some entries share one path, such as user info get and modify,
 * address list and edit, or finance stock get and post. Those pairs are told apart only by how the
 * caller sends the request.
 */
public class HttpURL {
	/**
	 * Not final, so the URL fields below are not compile-time constants. Each concatenation runs
	 * once, during class initialization, and copies whatever value this field holds at that
	 * moment. Reassigning this field later changes none of the URLs already built. Switching
	 * servers therefore means editing this value before the class loads, not setting it at
	 * runtime.
	 */
	public static String URL_PREFIX = System.getProperty("dalrolia.server", "https://api.carsource.example");

	// 获取品牌缓存
	public static String URL_GET_BRANDCACHE = URL_PREFIX + "/v2_2/cars/brandCache";

	// 检查更新版本
	public final static String URL_CHECK_VERSION = URL_PREFIX

	+ "/v2_2/version/";
	// 获取广告图片
	public final static String URL_GET_ADS = URL_PREFIX

	+ "/v2_2/ads/";
	// 获取同步时间戳
	public final static String URL_GET_TIMESTAMP = URL_PREFIX

	+ "/v2_2/timestamp";
	// 请求验证码
	public final static String URL_GET_CODE = URL_PREFIX

	+ "/v2_2/authcode";
	// 用户注册
	public final static String URL_REGISTER = URL_PREFIX

	+ "/v2_2/signup";
	// 用户登录
	public final static String URL_LOGIN = URL_PREFIX

	+ "/v2_2/login";
	// 用户修改密码
	public final static String URL_UPDATEPASSWORD = URL_PREFIX

	+ "/v2_2/resetpwd";
	// 获取用户基本信息
	public final static String URL_UREINFO_GET = URL_PREFIX

	+ "/v2_2/user/";
	// 修改用户信息
	public final static String URL_UREINFO_MODIFY = URL_PREFIX

	+ "/v2_2/user/";
	// 上传个人认证信息
	public final static String URL_UREINFO_CER_PERSION = URL_PREFIX

	+ "/v2_2/certify/person";
	// 上传综合认证信息
	public final static String URL_UREINFO_CER_SYNTHESIZE = URL_PREFIX

	+ "/v2_3/certify/person";
	// 获取个人认证信息
	public final static String URL_UREINFO_CER_PERSION_GET = URL_PREFIX

	+ "/v2_3/certify/person";
	// 获取企业征信信息
	public final static String URL_UREINFO_CER_COMPANY_GET = URL_PREFIX

	+ "/v2_3/certify/company";
	// 导入个人信息
	public final static String URL_UREINFO_CER_IMPORT = URL_PREFIX

	+ "/v2_3/certify/import";
	// 获取导入的个人信息
	public final static String URL_UREINFO_CER_IMPORT_GET = URL_PREFIX

	+ "/v2_3/certify/import";
	// 获取个人认证资料
	public final static String URL_UREINFO_CER_RESOURCE_GET = URL_PREFIX

	+ "/v2_2/certify/source";
	// 上传企业认证信息
	public final static String URL_UREINFO_CER_COMPANY = URL_PREFIX

	+ "/v2_3/certify/company";
	// 获取地址列表
	public final static String URL_GET_ADDRESS_LIST = URL_PREFIX

	+ "/v2_2/address/";
	// 编辑地址
	public final static String URL_MODIFY_ADDRESS = URL_PREFIX

	+ "/v2_2/address/";
	// 获取金钱操作列表
	public final static String URL_GET_ZHIFUINFO = URL_PREFIX

	+ "/v2_2/findCar/fCash/";
	// 获取钱包明细
	public final static String URL_GET_WALLET = URL_PREFIX

	+ "/v2_2/wallet";
	// 获取全部问题
	public final static String URL_GET_QUESTION_LIST = URL_PREFIX

	+ "/v2_2/withdrawBind/question";
	// 获取我设置的问题
	public final static String URL_GET_MY_QUESTION_LIST = URL_PREFIX

	+ "/v2_2/withdrawBind/personQues";
	// 设置新的支付密码
	public final static String URL_POST_PAY_PWD = URL_PREFIX

	+ "/v2_2/withdrawBind/bindPwd";
	// 发送验证码
	public final static String URL_POST_SEND_VERIFYCODE = URL_PREFIX

	+ "/v2_2/withdrawBind/verifyCode";
	// 绑定支付宝
	public final static String URL_POST_BIND_ACCOUNT = URL_PREFIX

	+ "/v2_2/withdrawBind/bindAccount";
	// 获取支付宝绑定信息
	public final static String URL_GET_ALIPAY_LIST = URL_PREFIX

	+ "/v2_2/withdrawBind/account";
	// 提交提现申请
	public final static String URL_POST_WITHDRAW = URL_PREFIX

	+ "/v2_2/withdraw/apply";
	// 获取提现记录
	public final static String URL_GET_WITHDRAW = URL_PREFIX

	+ "/v2_2/withdraw";
	// 获取返现列表
	public final static String URL_GET_FANXIAN_LIST = URL_PREFIX

	+ "/v2_2/fanxian";
	// 获取优惠券列表
	public final static String URL_GET_COUPON_LIST = URL_PREFIX

	+ "/v2_2/coupon";
	// 获取优惠券
	public final static String URL_GET_COUPON = URL_PREFIX

	+ "/v2_2/coupon/query";
	// 获取车库列表
	public final static String URL_GET_FINANCE_INVENTORY = URL_PREFIX

	+ "/v2_2/finance/stock";
	// 获取订单列表
	public final static String URL_GET_FINANCE_ORDER = URL_PREFIX

	+ "/v2_2/finance/order";
	// 发送车辆信息
	public final static String URL_POST_FINANCE_INVENTORY = URL_PREFIX

	+ "/v2_2/finance/stock";
	// 发送订单信息
	public final static String URL_POST_FINANCE_ORDER = URL_PREFIX

	+ "/v2_2/finance/order";
	// 绑定微信
	public final static String URL_POST_WEIXIN_BIND = URL_PREFIX

	+ "/v2_2/withdrawBind/bindAccount";
	// 获取微信绑定信息
	public final static String URL_GET_WEIXIN_BIND_INFO = URL_PREFIX

	+ "/v2_2/withdrawBind/account";
	// 获取求车信息列表
	public final static String URL_GET_DALROLIA_LIST = URL_PREFIX

	+ "/v2_2/findCar/search";
	// 获取求车详情
	public final static String URL_GET_DALROLIA_ONE = URL_PREFIX

	+ "/v2_2/findCar/details/";
	/**
	 * Second detail path for a find-car record, separate from URL_GET_DALROLIA_ONE just above. Like
	 * it, it ends in "/" and expects the record id to be appended.
	 */
	public final static String URL_GET_DALROLIA_ONE2 = URL_PREFIX

	+ "/v2_2/findCar/findCarDetails/";
	// 获取我的求车信息
	public final static String URL_GET_DALROLIA_MINE = URL_PREFIX

	+ "/v2_2/findCar/user";
	// 发布求车
	public final static String URL_BUYCAR_PUBLISH = URL_PREFIX

	+ "/v2_2/findCar";
	// 发布求车费用支付
	public final static String URL_BUYCAR_PUBLISH_PAY = URL_PREFIX

	+ "/v2_2/findCar/fCash/";
	// 检查求车信息是否可编辑
	public final static String URL_BUYCAR_CHECK_EDITABLE = URL_PREFIX

	+ "/v2_2/findCar/check/revoke/";
	// 编辑求车
	public final static String URL_BUYCAR_EDIT = URL_PREFIX

	+ "/v2_2/findCar/";
	// 编辑求车支付
	public final static String URL_BUYCAR_EDIT_PAY = URL_PREFIX

	+ "/v2_2/findCar/editPay/";
	// 撤回求车信息
	public final static String URL_BUYCAR_SELLER_REVOKE = URL_PREFIX

	+ "/v2_2/findCar/revoke/";
	// 获取所有报价
	public final static String URL_BUYCAR_GET_ALL_OFFERS = URL_PREFIX

	+ "/v2_2/findCar/quote/";
	// 获取单个报价
	public final static String URL_BUYCAR_GET_ORDEING = URL_PREFIX

	+ "/v2_2/quote/";
	// 获取我的求车订单
	public final static String URL_MY_BUYCAR_GET_ORDEING = URL_PREFIX

	+ "/v2_2/findCar/quoteDetails/";
	// 确认选择报价
	public final static String URL_BUYCAR_CHOOSING_ORDEING = URL_PREFIX

	+ "/v2_2/findCar/selected/";
	// 确认收货
	public final static String URL_BUYCAR_RECEIVED = URL_PREFIX

	+ "/v2_2/findCar/finish/";
	// 查询求车状态
	public final static String URL_DALROLIA_ORDERING = URL_PREFIX

	+ "/v2_2/findCar/order/";
	// 获取我的报价
	public final static String URL_GET_DALROLIA_OFFER = URL_PREFIX

	+ "/v2_2/quote/user";
	// 获取单个报价详情
	public final static String URL_GET_BUYCAR_OFFER = URL_PREFIX

	+ "/v2_2/quote/";
	// 获取我的报价状态(是否需要支付)
	public final static String URL_GET_BUYCAR_ISFCASH = URL_PREFIX

	+ "/v2_2/quote/isFCash/";
	// 求车发布报价
	public final static String URL_BUYCAR_OFFER = URL_PREFIX

	+ "/v2_2/quote";
	// 报价手续费支付
	public final static String URL_BUYCAR_OFFER_PAY = URL_PREFIX

	+ "/v2_2/quote/fCash/";
	// 我的报价排名
	public final static String URL_BUYCAR_OFFER_RANK = URL_PREFIX

	+ "/v2_2/quote/details/";
	// 求车上传确认收款凭证
	public final static String URL_FIND_CAR_PAY_MENT_VOUCHER = URL_PREFIX

	+ "/v2_2/findCar/paymentVoucher/";
	// 车源交易上传确认收款凭证
	public final static String URL_RESERVE_PAY_MENTVOUCHER = URL_PREFIX

	+ "/v2_2/reserve/paymentVoucher/";
	// 获取经纪人信息
	public final static String URL_GET_AGENT_INFO = URL_PREFIX

	+ "/v2_3/agent";
	// 修改经纪人信息
	public final static String URL_POST_AGENT_INFO = URL_PREFIX

	+ "/v2_3/agent";
	// 发布车源信息
	public final static String URL_GET_CARSOURCE_PUBLISH = URL_PREFIX

	+ "/v2_2/carSource/publish";
	// 发布车源支付车源保证金
	public final static String URL_CARSOURCE_PUBLISH_PAY = URL_PREFIX

	+ "/v2_2/carSource/sellCarBond";
	// 删除车源
	public final static String URL_GET_CARSOURCE_DELETE = URL_PREFIX

	+ "/v2_2/carSource/delete";
	// 获取车源列表
	public final static String URL_GET_CARSOURCE_LIST = URL_PREFIX

	+ "/v2_2/carSource/search";
	// 获取车源详情
	public final static String URL_GET_CARSOURCE_ONE = URL_PREFIX

	+ "/v2_2/carSource/";
	// 获取车源订单状态
	public final static String URL_GET_CARSOURCE_ORDER_ONE = URL_PREFIX

	+ "/v2_2/reserve/";
	// 获取我的车源信息
	public final static String URL_GET_CARSOURCE_MINE = URL_PREFIX

	+ "/v2_2/carSource/user";
	// 获取我的车源订单信息
	public final static String URL_GET_CARSOURCE_RESERVE = URL_PREFIX

	+ "/v2_2/reserve/user";
	// 预约车源
	public final static String URL_CARSOURCE_RESERVE = URL_PREFIX

	+ "/v2_2/reserve/book";
	// 预约车源支付
	public final static String URL_CARSOURCE_RESERVE_PAY = URL_PREFIX

	+ "/v2_2/reserve/buyCarBond";
	// 预约车源缴纳尾款
	public final static String URL_CARSOURCE_ORDERING = URL_PREFIX

	+ "/v2_2/reserve/paying";
	// 预约车源尾款支付确认收货
	public final static String URL_CARSOURCE_RECEIVED = URL_PREFIX

	+ "/v2_2/reserve/success";
	// 取消预约
	public final static String URL_CARSOURCE_CANCEL = URL_PREFIX

	+ "/v2_2/reserve/cancel";
	// 输入物流信息
	public final static String URL_LOGISTICS = URL_PREFIX

	+ "/v2_2/logistics/";
	// 获取系统消息
	public final static String URL_GET_SYSTEM_MSG = URL_PREFIX

	+ "/v2_2/sysmsgs/";
	// 获取消息
	public final static String URL_GET_MSG = URL_PREFIX

	+ "/v2_2/msgs/";
	// 获取飞币配置
	public final static String URL_GET_FCASH = URL_PREFIX

	+ "/v2_2/config/fCash/";
	// 车源预约发送提醒
	public final static String URL_POST_CARSOURCE_REMIND = URL_PREFIX

	+ "/v2_2/reserve/notify";
	// 求车订单发送提醒
	public final static String URL_POST_FINDCAR_REMIND = URL_PREFIX

	+ "/v2_2/findCar/notify";

	/**
	 * Ends in "/", so a path segment must be appended before use. The shown code does not fix
	 * which segment goes here. Leaving this prefix alone keeps those calls producing a well-formed
	 * path.
	 */
	public final static String URL_GET_BAND = URL_PREFIX

	+ "/v2_2/cars/";
	// 我的邀请
	public final static String URL_GET_SHARE = URL_PREFIX

	+ "/v2_2/recommend/";
	// 意见反馈
	public final static String URL_POST_FEEDBACK = URL_PREFIX

	+ "/v2_2/advice";
	// 获取一对买车男女
	public final static String URL_GET_BUYCAR = URL_PREFIX

	+ "/v2_2/findCar/tradeShow/";

	/**
	 * Versioned under v2_3 rather than v2_2, like the agent and certify endpoints. Moving it to
	 * the shared v2_2 tree would change which server route is hit.
	 */
	public final static String URL_GET_ACTIVE = URL_PREFIX

	+ "/v2_3/active/isActive";

	/**
	 * Full list request with nothing appended. The city endpoint below, unlike this one, takes a
	 * trailing segment.
	 */
	public final static String URL_GET_PROVINCE = URL_PREFIX

	+ "/v2_2/province";

	/**
	 * Trailing "/" expects a segment, presumably chosen from the province results, to be appended.
	 * Dropping the slash would merge that segment into the word "city".
	 */
	public final static String URL_GET_CITY = URL_PREFIX

	+ "/v2_2/city/";

	public final static String URL_BUYCAR_SELLER_CANCEL = "";
	
	public final static String URL_BUYCAR_SEND = "";
	
	public final static String URL_BUYCAR_BUYER_CANCEL="xxx";
	// 三方支付同步
	public final static String URL_PUT_PAY = URL_PREFIX

	+ "/v2_2/paySync/query/";
}
