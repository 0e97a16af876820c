/*
 * Builds an invite screen with two lists: a fixed list of seven share targets and a searchable
 * list of phone contacts. Tapping a share row does one of three things: it reveals the contacts
 * panel, hands an invite message and URL to the Umeng social service for one platform, or draws
 * that URL as a QR code in a dialog. When READ_CONTACTS is granted, initView reads the contacts
 * once into FullContactList. ContactList is the filtered copy the adapter reads, and it is rebuilt
 * on each edit of the search box. The field showtype records which panel is showing, so the title
 * bar's back button either closes the contacts panel or finishes the activity.
 */
package com.dorranix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.QR;
import com.dorranix.widget.ShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 邀请好友的页面，分别是通讯录好友、微信好友、朋友圈、QQ好友、QQ空间、新浪微博、二维码
 * 
 * */
public class ActivityInventFriends extends Activity {
	TitleBar tbTitle;
	EditText etContact;
	LinearLayout llContact;
	
	ListView lvShare;
	ListView lvcontacts;
	private List<Map<String, Object>> shareList;
	/**
	 * The adapter reads this field on every call, so it may be replaced with a new list as long as
	 * notifyDataSetChanged follows.
	 */
	private List<Map<String, String>> ContactList;
	/**
	 * The unfiltered contact rows, each holding the keys "name" and "phonenumber"; the search box
	 * filters from it and never changes it.
	 */
	private List<Map<String, String>> FullContactList;
	ContactAdpter mContactAdapter;
	/**
	 * Set once in initView; when false, the contacts row only shows a toast and the contacts list
	 * stays empty.
	 */
	boolean has_permission;
	
	/**
	 * Any other value makes the back button do nothing, since only 0 and 1 are handled.
	 */
	int showtype=0;//0:分享列表，1:通讯录
	
	/**
	 * Replaced each time the QR row is tapped and read by showQR right after.
	 */
	Bitmap QRbitmap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invent_friend);
		
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "邀请好友", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			
			@Override
			public void onRightButtonClick() {}
			
			@Override
			public void onLeftButtonClick() {
				// Back from the share list leaves the screen; back from the contacts panel undoes
				// what case 0 of the share list did.
				if(showtype==0){
					finish();
				}
				else if(showtype==1){	
					// Restoring WRAP_CONTENT re-expands the share list that case 0 collapsed to a
					// height of zero.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)lvShare.getLayoutParams();                       
		            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
					lvShare.setLayoutParams(lp);
					llContact.setVisibility(View.GONE);
					showtype=0;
				}
			}
		});

		initView();
	}
	
	// 初始化视图
	private void initView() {
		lvShare = (ListView) findViewById(R.id.lvShare);
		lvcontacts = (ListView) findViewById(R.id.lvcontacts);
		llContact= (LinearLayout) findViewById(R.id.llContact);
		
		// shareList must be filled before the SimpleAdapter is built, because the adapter binds
		// its "logo" and "text" keys to the row views.
		loadSharelist();		
		SimpleAdapter adpater = new SimpleAdapter(this, shareList, R.layout.item_share_list,
				new String[] { "logo", "text" }, new int[] {	R.id.share_logo,R.id.share_text });
		lvShare.setAdapter(adpater);
		
		// The platform handlers must be registered before any directShare call made from the item
		// listener below.
		initSocialSDK();
		
		lvShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, a USERID of 42 gives BASE_SHARE_URL followed by "?u=42", so the
				// invite can be traced back to the sharer.
				String url = SystemSetting.BASE_SHARE_URL+"?u="+ SystemSetting.USERID;
				String title = "7块糖";
				String content = "和小伙伴玩转7块糖，让糖衣炮弹来的更猛烈些吧!";
				
				UMImage image = new UMImage(getApplicationContext(), R.drawable.ic_launcher);

				// Positions follow the insertion order in loadSharelist (0 contacts, 1 WEIXIN, 2
				// WEIXIN_CIRCLE, 3 QQ, 4 QZONE, 5 SINA, 6 QR), so reordering that list means
				// changing these cases too.
				switch (position) {
				case 0://通讯录
					if (has_permission){
						
						// The share list is collapsed to zero height rather than hidden, so the
						// contacts panel takes its place; the back button reverses this.
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)lvShare.getLayoutParams();                       
			            lp.height = 0;                        
			            lvShare.setLayoutParams(lp);
			            llContact.setVisibility(View.VISIBLE);
						showtype=1;
					}
					else
						Toast.makeText(getApplicationContext(), "未能获取通讯录权限", Toast.LENGTH_SHORT).show();

					break;
				case 1:
					SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
					WeiXinShareContent weixinContent = new WeiXinShareContent();
					weixinContent.setShareContent(content);
					weixinContent.setTitle(title);
					weixinContent.setTargetUrl(url);
					weixinContent.setShareImage(image);
					mController.setShareMedia(weixinContent);
					mController.directShare(ActivityInventFriends.this, platform, mShareListener);					
					break;
				case 2:
					SHARE_MEDIA platform0 = SHARE_MEDIA.WEIXIN_CIRCLE;
					CircleShareContent circleMedia = new CircleShareContent();
					circleMedia.setShareContent(content);//设置分享内容
					circleMedia.setTitle(title);//设置朋友圈title
					circleMedia.setShareImage(image);
					circleMedia.setTargetUrl(url);
					mController.setShareMedia(circleMedia);
					mController.directShare(ActivityInventFriends.this, platform0, mShareListener);
					break;
				case 3:
					SHARE_MEDIA platform1 = SHARE_MEDIA.QQ;
					QQShareContent qqShareContent = new QQShareContent();
					qqShareContent.setShareContent(content);
					qqShareContent.setTitle(title);
					qqShareContent.setShareImage(image);
					qqShareContent.setTargetUrl(url);
					mController.setShareMedia(qqShareContent);
					mController.directShare(ActivityInventFriends.this, platform1, mShareListener);					
					break;
				case 4:
					SHARE_MEDIA platform2=SHARE_MEDIA.QZONE;
					QZoneShareContent qzone = new QZoneShareContent();
					qzone.setShareContent(content);
					qzone.setTitle(title);
					qzone.setShareImage(image);
					qzone.setTargetUrl(url);
					mController.setShareMedia(qzone);
					mController.directShare(ActivityInventFriends.this, platform2, mShareListener);					
					break;
				case 5:
					SHARE_MEDIA platform3 = SHARE_MEDIA.SINA;
					SinaShareContent sinaShareContent = new SinaShareContent();
					// The SINA content receives no separate title, so the title, text and URL are
					// joined into a single body.
					sinaShareContent.setShareContent(title+" "+content+"  "+url);
					sinaShareContent.setTargetUrl(url);
					sinaShareContent.setShareImage(image);
					mController.setShareMedia(sinaShareContent);
					mController.directShare(ActivityInventFriends.this, platform3, mShareListener);					
					break;
				case 6:
					// The QR code encodes the same invite URL that the share platforms receive.
					String qrurl = SystemSetting.BASE_SHARE_URL+"?u="+ SystemSetting.USERID;
					QRbitmap = QR.createImage(qrurl);
					
					showQR();
					break;
				}
			}
		});
		
		//读取联系人信息
		ContactList=new ArrayList<Map<String,String>>();
		FullContactList=new ArrayList<Map<String,String>>();	
		// The check is made against the package name "com.dorranix" through the PackageManager
		// rather than against the running context.
		has_permission=(getPackageManager().checkPermission("android.permission.READ_CONTACTS", "com.dorranix") == PackageManager.PERMISSION_GRANTED);
		if(has_permission){//取得通讯录权限成功
			getLocalContactsInfos();
		}
		// This copy must come after the contacts are loaded, so the unfiltered list is showing
		// before anything is typed.
		ContactList.addAll(FullContactList);
		mContactAdapter=new ContactAdpter();
		lvcontacts.setAdapter(mContactAdapter);
		
		etContact = (EditText) findViewById(R.id.etContact);
		etContact.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}	
			@Override
			public void afterTextChanged(Editable s) {
				String txt = etContact.getText().toString();
				// A fresh list is built on every edit; the adapter sees it because it reads the
				// field, not a captured reference.
				ContactList=new ArrayList<Map<String,String>>();
				// Blank or whitespace-only input restores the full list, but any other input is
				// matched untrimmed, so " 13" only matches text that contains the leading space.
				if (txt.trim().equals("")) {
					ContactList.addAll(FullContactList);
				} else {
					for (Map<String,String> contact : FullContactList) {
						String name=contact.get("name").toString();
						String phonenumber=contact.get("phonenumber").toString();
						// The match is a case-sensitive substring test on either field, so "13"
						// keeps a contact named "Amy" whose number is "13800000000".
						if (name.indexOf(txt)>=0 || phonenumber.indexOf(txt)>=0) ContactList.add(contact);
				}
			}
				mContactAdapter.notifyDataSetChanged();
			}
		});

	}

	//二维码弹窗
	private void showQR() {
		// The container and dialog are 300dp square and the image 290dp, leaving a small border
		// around the code.
		int qrsize=SystemInfo.dip2px(getApplicationContext(), 300);
		int imagesize=SystemInfo.dip2px(getApplicationContext(), 290);
		int win_width=SystemInfo.dip2px(getApplicationContext(), 300);
		
		LinearLayout layout=new LinearLayout(this);
		// An alpha of 50 out of 255 gives a faint translucent grey behind the QR image.
		layout.setBackgroundColor(Color.argb(50, 200, 200, 200));
		LinearLayout.LayoutParams layoutparam=new LinearLayout.LayoutParams(qrsize, qrsize);
		layout.setLayoutParams( layoutparam);
		
		ImageView imageview = new ImageView(layout.getContext());
		imageview.setImageBitmap(QRbitmap);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imagesize, imagesize);
		// setMargins takes pixels, not dp, so these margins shrink relative to the 290dp image on
		// denser screens.
		lp.setMargins(10, 10, 10, 10);
		imageview.setLayoutParams(lp);
		
		layout.addView(imageview);
		 ShareDialog builder = new ShareDialog(this,win_width,win_width,layout,R.style.dialog);
		 builder.show();
		
	}

	private void loadSharelist() {
		// The map keys "logo" and "text" must match the from-array given to the SimpleAdapter in
		// initView.
		shareList = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("logo", R.drawable.bg_button_phone);
		hashmap.put("text", "通讯录好友");
		shareList.add(hashmap);
		Map<String, Object> hashmap1 = new HashMap<String, Object>();
		hashmap1.put("logo", R.drawable.bg_button_wechat);
		hashmap1.put("text", "微信好友");
		shareList.add(hashmap1);
		Map<String, Object> hashmap2 = new HashMap<String, Object>();
		hashmap2.put("logo", R.drawable.bg_button_fc);
		hashmap2.put("text", "朋友圈");
		shareList.add(hashmap2);
		Map<String, Object> hashmap3 = new HashMap<String, Object>();
		hashmap3.put("logo", R.drawable.bg_button_qq);
		hashmap3.put("text", "QQ好友");
		shareList.add(hashmap3);
		Map<String, Object> hashmap4 = new HashMap<String, Object>();
		hashmap4.put("logo", R.drawable.bg_button_qzone);
		hashmap4.put("text", "QQ空间");
		shareList.add(hashmap4);
		Map<String, Object> hashmap5 = new HashMap<String, Object>();
		hashmap5.put("logo", R.drawable.bg_button_weibo);
		hashmap5.put("text", "新浪微博");
		shareList.add(hashmap5);
		Map<String, Object> hashmap6 = new HashMap<String, Object>();
		hashmap6.put("logo", R.drawable.bg_button_code);
		hashmap6.put("text", "二维码");
		shareList.add(hashmap6);
	}
	private void showViewAnimation(View ViewAnimation) {
	}
	
	//初始化友盟分享插件
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * mController is a field initializer, so it already exists when onCreate calls this method.
	 */
	private void initSocialSDK() {			
		//添加QQ好友
		UMQQSsoHandler qqHandler = new UMQQSsoHandler(this,	SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
		qqHandler.addToSocialSDK();
		//QQ分享到空间
		QZoneSsoHandler qzoneHandler = new QZoneSsoHandler(this, SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
		qzoneHandler.addToSocialSDK();
		
		UMWXHandler wxHandler = new UMWXHandler(this, SystemSetting.WXKEY, SystemSetting.WXAPPSECRET);
		wxHandler.addToSocialSDK();// 添加微信好友

		// 微信分享到朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, SystemSetting.WXKEY, SystemSetting.WXAPPSECRET);
		// This second handler is flagged for the circle target, so WEIXIN and WEIXIN_CIRCLE each
		// get their own registered handler built from the same keys.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();			

		// 添加新浪微博SSO授权回调
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}
	
	//回调函数
	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {
		@Override
		public void onStart() {}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,SocializeEntity entity) {
			// Only status 200 (success toast) and 40000 (cancel toast) give feedback; every other
			// code is ignored.
			if (stCode == 200) {
				Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
			} else if (stCode == 40000) {
				Toast.makeText(getApplicationContext(), "用户取消分享", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	//读取联络人数据
	public void getLocalContactsInfos() {
        ContentResolver cr = getContentResolver();
        String[] projection = new String[] {
        	ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        	ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        	ContactsContract.CommonDataKinds.Phone.NUMBER,
        	ContactsContract.CommonDataKinds.Phone.PHOTO_ID
        };
        
        // Each row is one phone number, so a contact with two numbers yields two entries in
        // FullContactList.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        if (cur != null) {
        	while (cur.moveToNext()){
        		Map<String,String> contactsInfo=new HashMap<String,String>();
                // CONTACT_ID and PHOTO_ID are fetched in the projection but not stored.
                contactsInfo.put("phonenumber", cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                contactsInfo.put("name", cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                FullContactList.add(contactsInfo);
        	}
            cur.close();
        }
		
    }
	public void getSIMContactsInfos(){
		ContentResolver cr = getContentResolver();
		// The query passes a null projection and reads the columns "name" and "number" by name;
		// its rows are appended to the same FullContactList.
		Uri uri=Uri.parse("content://icc/adn");
		Cursor cursor=cr.query(uri, null, null, null, null);        
        while (cursor.moveToNext()) {
        	Map<String,String> SIMContactsInfo=new HashMap<String,String>();
        	SIMContactsInfo.put("name", cursor.getString(cursor.getColumnIndex("name")));
        	SIMContactsInfo.put("phonenumber", cursor.getString(cursor.getColumnIndex("number"))); 
        	FullContactList.add(SIMContactsInfo);
        }
        cursor.close();
	}
	
	/***********
	 * 邀请好友的适配器
	 *
	 */
	class ContactAdpter extends BaseAdapter{

		@Override
		public int getCount() {
			// Counts the filtered list, not the full one, so the view shrinks as the search
			// narrows.
			return ContactList.size();
		}

		@Override
		public Object getItem(int position) {
			return ContactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		     @Override 
		     public View getView(int position, View convertView, ViewGroup parent) { 
		         ViewHolder holder=null; 
		         // Inflated rows keep their child views in a ViewHolder tag, so recycled rows skip
		         // the findViewById lookups.
		         if (convertView==null){ 
		         convertView = LayoutInflater.from(ActivityInventFriends.this).inflate(R.layout.item_contact_list, null); 
		         holder = new ViewHolder(); 
		         holder.Name = (TextView) convertView.findViewById(R.id.tvName); 
		         holder.sendMsg = (TextView) convertView.findViewById(R.id.tvInvent); 
		         convertView.setTag(holder); 
		         } else{ 
		         holder = (ViewHolder) convertView.getTag(); 
		         } 
		         // The row is captured as final so the click listener below uses the contact bound
		         // at this position.
		         final Map<String,String> phone = (Map<String,String>) ContactList.get(position); 
		         holder.Name.setText(phone.get("name").toString());
		         // The listener is set again on every bind; otherwise a recycled row would text
		         // the contact it showed before.
		         holder.sendMsg.setOnClickListener(new View.OnClickListener() {			
		 			@Override
		 			public void onClick(View v) {
		 				String phonenumber = (String) phone.get("phonenumber");
		 				String url = SystemSetting.BASE_SHARE_URL+"?u="+ SystemSetting.USERID;
		 				String message = "hi，亲爱的，来7块糖一边玩好玩的任务一遍赚糖块吧。下载地址："+url;

		 				sendSMS(phonenumber, message);
		 			}
		 		});
		
		         return convertView; 
		     } 

		class ViewHolder{ 
		    TextView Name; 
		    TextView sendMsg; 
		} 
	}
	
	/*******
	 * 打开系统的短信界面，把带URL链接的邀请内容发给好友（实现邀请好友功能）
	 * @param phoneNumber
	 * @param message
	 */
	private void sendSMS(String phoneNumber,String message){   
	    // The smsto scheme with ACTION_VIEW opens a messaging app with the recipient and the
	    // sms_body text filled in; the user still has to press send.
	    Uri uri = Uri.parse("smsto:"+phoneNumber);  
	    Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);  
	    sendIntent.putExtra("sms_body", message);  
	    startActivity(sendIntent); 
	 }  
	
}
