/*
 * Holds a user's profile, credit, social and account data as exchanged in JSON, with id and
 * nickname inherited from UserBase. The account checks build on each other: isValidAccount tests
 * the id, isFormalAccount and isGuestAccount split on whether bindAccount is empty, and the
 * per-login-type checks hold only for formal accounts. getAccount and getAccountWithPrefix use
 * those checks to pick a display name, consulting AccountCache for third-party logins.
 */
package com.netease.bluebox.data;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import unnamed.AccountCache;
import unnamed.PayState;
import unnamed.CommonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class User extends UserBase {
	private static final long serialVersionUID = -3641767586606619225L;
	/**
	 * Login type codes are not contiguous: 0, 1, 7, 11, 13 and 16.
	 */
	public static final int LOGIN_TYPE_GUEST = 0;
	public static final int LOGIN_TYPE_EMAIL = 1;
	public static final int LOGIN_TYPE_QQ = 11;
	public static final int LOGIN_TYPE_PHONE = 7;
	public static final int LOGIN_TYPE_WEIXIN = 16;
	public static final int LOGIN_TYPE_WEIBO = 13;
	
	public static final int USER_TYPE_DEFAULT     = 0;    //普通用户
	public static final int USER_TYPE_ADMIN       = 1;    //管理员
	public static final int USER_TYPE_SPECIAL     = 2;
	public static final int USER_TYPE_VERIFIED    = 3;
	public static final int USER_TYPE_COMMENTTATOR= 4;
	
	@JsonProperty("avatar")            public String avatar;                  //头像
	@JsonProperty("cellphone")         public String cellphone;               //收货电话
	@JsonProperty("telephone")         public String phone;                   //电话
	@JsonProperty("recipient")         public String recipient;               //收货人
	@JsonProperty("address")           public String address;                 //收货地址
	@JsonProperty("credits")           public int credits;                    //积分
	@JsonProperty("total_credits")     public int cumulateCredits;            //累计积分
	@JsonProperty("inviter_code")      public String inviteCodeInviter;       //邀请人的邀请码
	@JsonProperty("level")             public int level = 0;                  //用户等级
	@JsonProperty("next_level_days")   public int dayToUpgrade = 0;           //升级剩余登陆天数
	@JsonProperty("wealth")            public int wealth;                     //财富值
	@JsonProperty("user_type")         public int userType = 0;               //0：普通用户 1：管理人员
	@JsonProperty("recommend_point")   public int recommendPoint = 0;         //推荐分
	@JsonProperty("recent_like")       public int recentLike = 0;             //最近获赞数
	@JsonProperty("total_like")        public int totalLike = 0;              //累计获赞数
	@JsonProperty("invite_code")       public String inviteCode;              //用户邀请码
	@JsonProperty("invite_rewards")    public int inviteRewards;              //邀请奖励
	@JsonProperty("notify_type")       public int notifyType = 0;             //通知消息类型
	@JsonProperty("can_invited")       public boolean canBeInvited = false;   //判断是否可以填写邀请码
	@JsonProperty("inviter")           public String inviter;                 //邀请人
	@JsonProperty("bind_username")     public String bindAccount;             //绑定账号
	@JsonProperty("login_type")        public int loginType;                  //登录类型
	@JsonProperty("mpush_regid")       public String miPushRegId = null;      //推送regId
	@JsonProperty("comment_count")     public int commentCount = 0;           //回复数
	@JsonProperty("experience_points") public int exp = 0;                    //经验值
	@JsonProperty("reputation")        public int reputation = 0;             //信誉值
	@JsonProperty("download_num")      public int download_num = 0;           //下载次数
	@JsonProperty("follow_count")      public int followCount = 0;            //用户关注数
	@JsonProperty("fan_count")         public int fanCount = 0;               //粉丝数
	
	@JsonProperty("is_friend")         public boolean isFriend = false;       //是否是好友
	@JsonProperty("is_followed")       public boolean isFollow = false;       //是否已经被关注
	@JsonProperty("im_token")          public String imToken;                 //云信token
	@JsonProperty("accid")             public String imAccid;                 //云信账号
	@JsonProperty("background")        public String backgroud;               //背景图片

	@JsonIgnoreProperties                       
	public ArrayList<Game>  			favorites;             				  //收藏夹        	
	/**
	 * Ignored by Jackson, so it is never read from or written to JSON and is set only in code.
	 */
	@JsonIgnore public PayState payState;                			  //支付状态
	
	@JsonProperty("collect_num")		public int favouriteCount = 0;        //收藏夹个数
	@JsonProperty("post_count")		public int postCount = 0;        //帖子个数
	@JsonProperty("has_pay_pswd")		public boolean HaspayPswd = false;    //是否已设置支付密码
	
	/**
	 * True only when no inviter code is stored, as judged by CommonUtils.isEmpty, and the server's
	 * can_invited flag is set.
	 */
	public boolean canEnterInviteCode() {
		return CommonUtils.isEmpty(inviteCodeInviter)
				&& canBeInvited;
	}
	
	/**
	 * Integer division drops the remainder: exp 95 gives 9.
	 */
	public int getTotalLoginDays() {
		return exp/10;
	}
	
	/**
	 * Accounts that are not third-party get bindAccount as is, null included. For third-party
	 * logins the cache is looked up by bindAccount; on a miss the current nickname is stored and
	 * returned, so later calls keep that value even if nickname changes.
	 */
	public String getAccount() {
		String account = bindAccount;
		if(isThirdPartAccount()) {
			account = AccountCache.get(bindAccount);
			if(account == null) {
				//未找到账号时，以昵称作为账号
				AccountCache.put(bindAccount, nickname);
				account = nickname;
			}
		}
		return account;
	}
	
	/**
	 * Prefixes the getAccount result with a label chosen by login type, for example the Weibo
	 * label for loginType 13; other accounts get bindAccount without a prefix.
	 */
	public String getAccountWithPrefix() {
		String account = bindAccount;
		if(isThirdPartAccount()) {
			account = getAccount();
			if(isWeixinAccount()) {
				account = "微信: " + account;
			} else if(isWeiboAccount()) {
				account = "微博: " + account;
			} else if(isQQAccount()) {
				account = "QQ: " + account;
			} else {
				account = "未知: " + account;
			}
		}
		return account;
	}
	
	public String getTrueAccount() {
		return bindAccount;
	}
		
	/**
	 * -1 is the only id treated as invalid; 0 or any other value passes.
	 */
	public boolean isValidAccount() {
		return id != -1;
	}
	
	/**
	 * A guest has a valid id and a null or empty bindAccount; loginType is not consulted, so a
	 * guest with loginType 16 still fails isWeixinAccount.
	 */
	public boolean isGuestAccount() {
		return isValidAccount() && TextUtils.isEmpty(bindAccount);
	}
	
	public boolean isFormalAccount() {
		return isValidAccount() && !TextUtils.isEmpty(bindAccount);
	}
	
	/**
	 * Returns false for guests and invalid users even when loginType matches; the type checks
	 * below follow the same pattern.
	 */
	public boolean isPhoneAccount() {
		boolean r = false;
		if(isFormalAccount()) {
			r = loginType == LOGIN_TYPE_PHONE; 
		}
		return r;
	}
	
	public boolean isEmailAccount() {
		boolean r = false;
		if(isFormalAccount()) {
			r = loginType == LOGIN_TYPE_EMAIL; 
		}
		return r;
	}
	
	/**
	 * Only the LOGIN_TYPE_WEIXIN, LOGIN_TYPE_QQ and LOGIN_TYPE_WEIBO codes count; phone and email
	 * logins do not.
	 */
	public boolean isThirdPartAccount() {
		return isFormalAccount() && (isWeixinAccount() || isQQAccount() || isWeiboAccount());
	}
	
	public boolean isWeixinAccount() {
		boolean r = false;
		if(isFormalAccount()) {
			r = loginType == LOGIN_TYPE_WEIXIN; 
		}
		return r;
	}
	
	public boolean isQQAccount() {
		boolean r = false;
		if(isFormalAccount()) {
			r = loginType == LOGIN_TYPE_QQ; 
		}
		return r;
	}
	
	public boolean isWeiboAccount() {
		boolean r = false;
		if(isFormalAccount()) {
			r = loginType == LOGIN_TYPE_WEIBO; 
		}
		return r;
	}
	
	/**
	 * Copies only the listed fields into a fresh User; everything else, such as credits, level,
	 * inviteCode, favorites and payState, keeps the defaults of a new instance, so level reads 0
	 * on the copy.
	 */
	@Override
	public User clone() {
		User user = new User();
		user.id = id;
		user.backgroud = backgroud;
		user.avatar = avatar;
		user.nickname = nickname;
		user.cellphone = cellphone;
		user.phone = phone;
		user.recipient = recipient;
		user.address = address;
		user.notifyType = notifyType;
		user.miPushRegId = miPushRegId;
		user.loginType = loginType;
		return user;
	}
}
