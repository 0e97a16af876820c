/*
 * Shows the signed-in user's team page. setUser reads SystemSetting.CURRENT_USER and fills in the
 * name, avatar, candy and member counts, the current and next level names, a level progress bar,
 * up to three child slots and a hint text for the effective level. getTangNameFromLevel must run
 * before getProgress and the hint chain, because it stores the effective level code in the
 * realLevel field that both of them read. Child slots report taps through mHandler, which opens a
 * confirm dialog; confirming sends a reminder through AsyncSocketClient, records it in shared
 * preferences and refreshes the page. The title bar's right button opens a side popup whose bars
 * come from getRealLevel, which applies the same level rule without touching any field.
 */
package com.dorranix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.ActivityMainNew;
import com.dorranix.ActivityMessageHome;
import com.dorranix.R;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.HttpImageCache;
import com.dorranix.layout.LayoutChildInfo;
import com.dorranix.layout.LayoutProgress;
import com.dorranix.layout.LayoutProgressNormal;
import com.dorranix.layout.LayoutSchoolChild;
import com.dorranix.layout.LayoutTeamManager;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CircleImageView;
import com.dorranix.widget.ShareDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * onClick is empty, so clicks routed to this fragment as a listener do nothing; the buttons below
 * set their own anonymous listeners.
 */
public class TeamManagerFragment extends Fragment implements View.OnClickListener{
    
	public static String TAG= LayoutTeamManager.class.getName();
	
     TextView 		ivUserName			;				
 	 CircleImageView ivUserLogo 			;
 	 TextView 		ivUserLevel 		; 
 	 TextView 		ivUserCandys				; 	
 	 TextView 		ivUserChildCount		;	
 	 TextView 		tvStartLevel		;
 	 TextView 		tvEndLevel		;
 	 LayoutProgress layoutProgress ; 	
 	 LayoutSchoolChild lcChildA		;	
 	 LayoutSchoolChild lcChildB		;
 	 LayoutSchoolChild lcChildC		;
 	 TextView 		tvInfo2		;
 	 
 	 
 	 /**
 	  * Value of Message.what handed to each child slot along with mHandler; handleMessage reacts
 	  * only to this value and ignores any other.
 	  */
 	 public static final int ACTIOIN_SHOW_CHILD=1;
	 /**
	  * Read by initView, the dialogs and the reminder callbacks; showAlert and showRightTaskwindow
	  * cast it to ActivityMainNew, so it must be that activity when they run.
	  */
	 private Context mContext;
	 private View view;
	 int screenWidth;
	 int screenHeight;
	 /**
	  * Effective level code written only by getTangNameFromLevel; a level code that method does
	  * not match leaves the earlier value in place.
	  */
	 String realLevel;
	 /**
	  * Width in pixels of the main progress bar: 235 dp converted in initView and passed to
	  * layoutProgress.setProgress.
	  */
	 int progresswidth;
	 int rlProgressWidth;

	 int pbProgressWidth;
	 /**
	  * Holds the latest side popup; the popup layout's click listener reads this field when
	  * tapped, so it dismisses whichever popup was created last.
	  */
	 PopupWindow popupWindow;
	 
	 
	 TitleBar tbTitle;
	 LayoutChildInfo lcChild;

	 /**
	  * Snapshot of SystemSetting.CURRENT_USER taken at the last setUser call.
	  */
	 private UserInfo mUser;
	 
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	 // Inflated without attaching, because the framework adds the returned view to the
    	 // container itself; initView looks up every child view in this root.
    	 view = inflater.inflate(R.layout.layout_team_manager,container,false);
         initView();
         return view;
    }
 
 
    View vwBlackScreen;
    @Override
    public void onAttach(Activity activity) {
   		super.onAttach(activity);   

   	   
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

    
    @Override
    public void onStart(){
    	super.onStart();
    	// initView runs again on every start, re-binding the views and calling setUser, so the
    	// page reflects the current SystemSetting.CURRENT_USER each time the fragment is shown.
    	initView();
    }
    

	@Override
	public void onResume() {
		super.onResume();
		// Falls back to the application context only when setContext was never called; onStart,
		// and so initView, has already run by the time this executes.
		if(mContext==null)
			mContext = SystemSetting.mAppContext;
	}
	
	 public void setContext(Context context) {
			mContext=context;
	}


	private void initView() {
         // screenHeight is kept for sizing the side popup in showRightTaskwindow.
         DisplayMetrics dm = getResources().getDisplayMetrics();
 		 screenWidth = dm.widthPixels;
 		 screenHeight = dm.heightPixels;
         
     	 ivUserName			= (TextView) view.findViewById(R.id.ivUserName); 				
     	 ivUserLogo 		= (CircleImageView) view.findViewById(R.id.ivUserLogo); 		
     	 ivUserLevel 		= (TextView) view.findViewById(R.id.ivUserLevel); 				
     	 ivUserCandys 		= (TextView) view.findViewById(R.id.ivUserCandys); 				
     	 ivUserChildCount 	= (TextView) view.findViewById(R.id.ivUserChildCount); 			
     	 tvStartLevel 		= (TextView) view.findViewById(R.id.tvStartLevel); 				
     	 tvEndLevel 		= (TextView) view.findViewById(R.id.tvEndLevel); 		
         layoutProgress 	= (LayoutProgress) view.findViewById(R.id.layoutProgress); 	
     	 lcChildA 			= (LayoutSchoolChild) view.findViewById(R.id.lcChildA); 					
    	 lcChildB 			= (LayoutSchoolChild) view.findViewById(R.id.lcChildB); 				
    	 lcChildC 			= (LayoutSchoolChild) view.findViewById(R.id.lcChildC); 		
         tvInfo2 			= (TextView) view.findViewById(R.id.tvInfo2); 	
      
         tbTitle =(TitleBar) view.findViewById(R.id.tbTitle);
 
         
         // The left button opens the message screen and the right one opens the task popup; the
         // unread flag is copied from SystemSetting.hasNewMessage on each initView.
         tbTitle.showTitleInfo(R.drawable.bg_button_message_top,null,"7块糖",R.drawable.bg_button_task,null);
 		 tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
 		 // The right button is resized to 17 x 22 dp, converted to pixels.
 		 tbTitle.setRightButtonLayout(SystemInfo.dip2px(mContext, 17),SystemInfo.dip2px(mContext, 22));
        tbTitle.setTitleBarListener(new TitleBar.TitleBarListener(){

			@Override
			public void onLeftButtonClick() {
	         	 showMessage();
	 		}

			@Override
			public void onRightButtonClick() {
				  showRightTaskwindow(view); 
 			}
        	
        });
        // Dim overlay made visible while the side popup is open and hidden again by the popup's
        // dismiss listener.
        vwBlackScreen = (View)view.findViewById(R.id.vwCollegeScreen);
		
		progresswidth = SystemInfo.dip2px(mContext, 235);
 		// setUser comes last because it writes into every view looked up above.
 		setUser();

    }

	private void showMessage() {
   	 	Intent intent = new Intent();
        intent.setComponent(new ComponentName(mContext,ActivityMessageHome.class));
 	 	// Request code 10; this class does not override onActivityResult, so the result is not
 	 	// handled here.
 	 	startActivityForResult(intent,10);

	}



    /**
     * Rebuilds the whole header from SystemSetting.CURRENT_USER; it is called from initView and
     * again after a successful reminder.
     */
    public void setUser() {
   		UserInfo user= SystemSetting.CURRENT_USER;
   		mUser=user;
		String currentLevel="";
		// This call has to come first: it sets realLevel, which getProgress and the hint chain
		// below both read.
		currentLevel=getTangNameFromLevel(mUser);
		 ivUserName.setText(mUser.getUserName());
  		 ivUserLevel.setText("级别："+currentLevel);
 		 // Numbers go through StringBuilder so that setText receives a CharSequence, never an int
 		 // that TextView would treat as a string resource id.
 		 ivUserCandys.setText(new StringBuilder().append(mUser.getUserIncomeUmbrellaTotal()).toString());
 		 ivUserChildCount.setText(new StringBuilder().append(mUser.getUserUCount()).toString());
 		 tvStartLevel.setText(currentLevel);
		 // The next level is looked up from the display name, so the name returned above must be
		 // one of the names getNextLeveNamel knows.
		 tvEndLevel.setText(getNextLeveNamel(currentLevel));
		 String strProgress=getProgress(mUser);		 
		 // getProgress returns "progress;max"; for example "4;9" gives progress 4 out of a maximum
		 // of 9.
		 int progress=Integer.parseInt(strProgress.split(";")[0]);
		 int max=Integer.parseInt(strProgress.split(";")[1]);
		 layoutProgress.setProgress(progress,max,progresswidth);
		 
         
         // load the user's avatar
	  		if(mUser.getUserLogo()!=null&&!mUser.getUserLogo().equals("")){
	        // The stored logo is a path appended to the image service URL; a null or empty logo
	        // skips the load and leaves whatever image the view already shows.
	        String url=SystemSetting.SERVICE_ALIYUN_IMAGE_URL+mUser.getUserLogo();
	        HttpImageCache image=new HttpImageCache(mContext,url);
	  		   image.into(ivUserLogo);
	  		 }
			
	       // Slot numbers 1 to 3 match getCurrentChild and the "noti" preference key; a null child
	       // leaves its slot as inflated, with no handler attached.
	       if(mUser.getChildA()!=null){
	  		   lcChildA.setChildInfo(mUser.getChildA(),1);
	  		   lcChildA.setMainHandler(mHandler,ACTIOIN_SHOW_CHILD);
	       }
	       if(mUser.getChildB()!=null){
	  		   lcChildB.setChildInfo(mUser.getChildB(),2);
	  		   lcChildB.setMainHandler(mHandler,ACTIOIN_SHOW_CHILD);
	       }
	       if(mUser.getChildC()!=null){
	  		   lcChildC.setChildInfo(mUser.getChildC(),3);
	  		   lcChildC.setMainHandler(mHandler,ACTIOIN_SHOW_CHILD);
	       }

	 	  	// The hint is picked from realLevel; E, X or any other code leaves tvInfo2 unchanged.
	 	  	if(realLevel.equals("D")){
	 	  		
	 	  		tvInfo2.setText("3个小伙伴都组建起他的糖小队后，你就可以升级为巧克力糖啦！");
	 	  	}else if(realLevel.equals("C")){
	 	  		
	 	  	tvInfo2.setText("努力让你的小伙伴成为巧克力糖吧，这样你离糖葫芦就进了一步！");
	 	  	}else if(realLevel.equals("B")){
	 	  		
	 	  		tvInfo2.setText("让你的小伙伴都成为糖葫芦，很快你就可以成为统领全局的糖老大！");
	 	  	}else if(realLevel.equals("A")){
	 	  		
	 	  		tvInfo2.setText("当你的小伙伴成为糖老大后，你就顺利毕业啦！");
	 	  	}
	
  }

	/***
	 * 响应某些事件
	 * 
	 *  */
   @SuppressLint("HandlerLeak")
	private Handler  mHandler = new Handler() {
		// Reads the slot number under "index" and the reminder text under "msg", looks up that
		// child and opens the confirm dialog; the msg text is not displayed, only passed on to
		// sendNotifiMessage if the user confirms.
		@Override
		public void handleMessage(Message msg) { 
			
			
	        switch (msg.what) {
	        case ACTIOIN_SHOW_CHILD:
	        	
	        	 int index=msg.getData().getInt("index");
	        	 String message=msg.getData().getString("msg");
	        	 UserInfo currentUser=getCurrentChild(index);
	             String title="是否要提醒"+currentUser.getUserName()+"去督促他的队员抓紧完成任务？";
	             showAlert("每日可提醒1次",title,"立即提醒","取消",message,index);
				break;
	        default:
	        	break;
	        }
}};
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
	public void onClick(View v) {}
 	    /** 
     *  
     * @param title 
     * @param message 
     * @param yesText 
     * @param noText 
     * @param proper message sent when the user confirms
     * @param index child slot (1-3) to remind
     */ 	 
    private void showAlert(String title, String message,  
            String yesText, String noText,final String proper,final int index) {  
        // The dialog view is inflated without a parent and placed inside a ShareDialog, so the
        // host activity's inflater is all that is needed here.
        View view = ((ActivityMainNew) mContext).getLayoutInflater().inflate(  
                R.layout.custom_dialog_yes_no, null);  
 
        TextView alert_title = (TextView) view.findViewById(R.id.quest_title);  
        TextView alert_info = (TextView) view.findViewById(R.id.quest_tipInfo);  
        alert_title.setText(title);  
        alert_info.setText(message);  
        Button btnYes = (Button) view.findViewById(R.id.quest_button_ok);  
        btnYes.setText(yesText);  
        
        
        Button btnNo = (Button) view.findViewById(R.id.quest_button_cancel);  
        btnNo.setText(noText);  
  		
		// The dialog is sized to 260 x 140 dp, converted to pixels.
		final ShareDialog builder = new ShareDialog(mContext,SystemInfo.dip2px(mContext, 260),SystemInfo.dip2px(mContext, 140),view, R.style.dialog);  
  
  
        builder.show();  
  
 
        btnYes.setOnClickListener(new View.OnClickListener() {  
  
            @Override  
            public void onClick(View arg0) {  
                // The dialog is dismissed before the request starts, so it closes whether or not
                // the request later succeeds.
                builder.dismiss(); 
                sendNotifiMessage(proper,index);
             }  
        });  
  
        btnNo.setOnClickListener(new View.OnClickListener() {  
  
            @Override  
            public void onClick(View arg0) {  
                builder.dismiss();  
             }  
        });  
    } 
    
    /***
     * 发送提醒任务
     */
	private void sendNotifiMessage(String msg,final int index) {
		
  		// AsyncSocketClient receives the fixed "comapi" string followed by the reminder text.
  		String[] params = new String[2];
		params[0] = "comapi";
 		params[1] ="";   
		params[1] =msg;   
  		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
  	    client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler()
	    {

			public void onSuccess(int statusCode, String content)
			{		
				
				try {  
					JSONObject jsonData = new JSONObject(content);
					// Only status 0 counts as success; any other status does nothing, and a JSON
					// parse error is caught and printed.
					int status=jsonData.getInt("status");
					if(status==0){
			  	 	  UserInfo currentUser=getCurrentChild(index);
		              final String taskInfo="已经成功提醒"+currentUser.getUserName();
				  	   
					  Toast.makeText(mContext, 
							  taskInfo,
							  Toast.LENGTH_SHORT).show();
			   	 	 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			     	 String today=sdf.format(new Date());
			     	 // The stored value is today's date in yyyy-MM-dd followed by ",1", saved
			     	 // under "noti" plus the slot, such as "noti2" for child B, in the
			     	 // "qiketangconfig" preferences.
			     	 String message=today+","+1;
			     	 SharedPreferences settings = mContext.getSharedPreferences("qiketangconfig",Context.MODE_PRIVATE);
	           	     settings.edit().putString("noti"+index, message).commit();
	   	  		 
			   	  		 
	   	  		     // Redraws the header from the current user so that it shows the state after
	   	  		     // the reminder.
	   	  		     setUser();
 					}  
			   		
				} catch (Exception e) {  
					e.printStackTrace();  
				}  
 				
 	    	}

			// Any transport failure only shows a toast; nothing is stored and the page is not
			// refreshed.
			public void onFailure(int error, Throwable ex)
			{	
				
				Toast.makeText(mContext, 
						  "服务器链接错误",
						  Toast.LENGTH_SHORT).show();
 			}
			
 	    });
	}

 
	/**
	 * Maps slot 1, 2 or 3 to child A, B or C of SystemSetting.CURRENT_USER, not of mUser; any
	 * other number returns null.
	 */
	private UserInfo getCurrentChild(int currentuserId){
					UserInfo currentUser=null;
	        if(currentuserId==1)
	        	currentUser=SystemSetting.CURRENT_USER.getChildA();
	        if(currentuserId==2)
	        	currentUser=SystemSetting.CURRENT_USER.getChildB();
	        if(currentuserId==3)
	        	currentUser=SystemSetting.CURRENT_USER.getChildC();
	         
	        return currentUser;
	   }
	// maps the user's level code to its display name and records the effective level in realLevel
	private String getTangNameFromLevel(UserInfo user){
		String currentLevel="";	
         if(user.getUserUlevel().equals("E")){
 	     	currentLevel="小奶糖";
 	     	realLevel="E";
        }else if(user.getUserUlevel().equals("D")){
     	    currentLevel="棒棒糖";
     	    realLevel="D";
        }else 	if(user.getUserUlevel().equals("C")){
        	// Level C is shown as C only when all three children exist and each has a UCount of at
        	// least 4; otherwise it is shown and treated as D. Children with counts 5, 4 and 3,
        	// for example, give D.
        	if(user.getChildA()!=null&&user.getChildB()!=null&&user.getChildC()!=null){
        		if(user.getChildA().getUserUCount()>=4&&user.getChildB().getUserUCount()>=4&&user.getChildC().getUserUCount()>=4){
        			currentLevel="巧克力糖";
        			realLevel="C";
        		}else{
        			currentLevel="棒棒糖";
        			realLevel="D";
        		}
        	}else{
        		currentLevel="棒棒糖";
    			realLevel="D";
        	}
 	    }else 	if(user.getUserUlevel().equals("B")){
     	    currentLevel="糖葫芦";
     	    realLevel="B";
        }else 	if(user.getUserUlevel().equals("A")){
 	     	currentLevel="糖老大";
 	     	realLevel="A";
        }else 	if(user.getUserUlevel().equals("X")){
 	     	currentLevel="毕业";
 	     	realLevel="X";
        }
		// A level code matched by no branch returns "" and leaves realLevel as it was.
		return currentLevel;
	}
	/**
	 * Maps a display name to the one after it; the final name, and any name not listed, give "".
	 */
	private String getNextLeveNamel(String level){
		
		if(level.equals("小奶糖")){
			return "棒棒糖";
		}else if(level.equals("棒棒糖")){
			return "巧克力糖";
		}else if(level.equals("巧克力糖")){
			return "糖葫芦";
		}else if(level.equals("糖葫芦")){
			return "糖老大";
		}else if(level.equals("糖老大")){
			return "毕业";
		}
		
		return "";
		
	}
	/**
	 * Builds "progress;max" for the level in realLevel, so getTangNameFromLevel must have run
	 * first; E, X or any other code gives "0;0".
	 */
	private String getProgress(UserInfo user){
		int progress=0,maxcount=0;
		//棒棒糖升级到巧克力糖
		if(realLevel.equals("D")){
			//A元素
			if(user.getChildA()==null){
				// a missing child adds nothing
			}else if(user.getChildA().getUserUCount()<4){
				// Each child adds its UCount minus 1, capped at 3. Children with counts 2, 5 and
				// none add 1 + 3 + 0 = 4, which gives "4;9".
				progress=progress+user.getChildA().getUserUCount()-1;
			}else{
				progress=progress+3;
			}
			
			//B元素
			if(user.getChildB()==null){
				// a missing child adds nothing
			}else if(user.getChildB().getUserUCount()<4){
				progress=progress+user.getChildB().getUserUCount()-1;
			}else{
				progress=progress+3;
			}
			
			//C元素
			if(user.getChildC()==null){
				// a missing child adds nothing
			}else if(user.getChildC().getUserUCount()<4){
				progress=progress+user.getChildC().getUserUCount()-1;
			}else{
				progress=progress+3;
			}

			maxcount=9;
		}else if(realLevel.equals("C")){//巧克力升级到糖葫芦
			// Integer division: a UCount of 30 gives (30 - 14) / 4 = 4.
			progress=progress+(user.getUserUCount()-14)/4;
			int levelProgress=0;
			// Each child at level C or higher counts.
			if(UserInfo.levelRank(user.getChildA().getUserUlevel())>=UserInfo.levelRank("C")){
				levelProgress++;
    		}
			if(UserInfo.levelRank(user.getChildB().getUserUlevel())>=UserInfo.levelRank("C")){
				levelProgress++;
    		}
			if(UserInfo.levelRank(user.getChildC().getUserUlevel())>=UserInfo.levelRank("C")){
				levelProgress++;
    		}
			// Three qualifying children still count as 2. A UCount of 30 with all three children
			// qualifying gives 4 + 2 = 6 out of 15.
			if(levelProgress==3)
				levelProgress=2;
			progress+=levelProgress;
			maxcount=15;
		}else if(realLevel.equals("B")){//升级到糖老大
			// At B the base is (UCount - 14) / 24. For example, UCount 62 gives 2, and each child
			// at level B or higher adds 1, against a max of 27.
			progress=progress+(user.getUserUCount()-14)/24;
			if(UserInfo.levelRank(user.getChildA().getUserUlevel())>=UserInfo.levelRank("B"))
				progress++;
			if(UserInfo.levelRank(user.getChildB().getUserUlevel())>=UserInfo.levelRank("B"))
				progress++;
			if(UserInfo.levelRank(user.getChildC().getUserUlevel())>=UserInfo.levelRank("B"))
				progress++;
			
    		
			maxcount=27;
		}else if(realLevel.equals("A")){//糖老大升级到毕业
			
			// One point for each child whose level ranks at A or higher, out of 3.
			if(UserInfo.levelRank(user.getChildA().getUserUlevel())>=UserInfo.levelRank("A"))
				progress++;
			if(UserInfo.levelRank(user.getChildB().getUserUlevel())>=UserInfo.levelRank("A"))
				progress++;
			if(UserInfo.levelRank(user.getChildC().getUserUlevel())>=UserInfo.levelRank("A"))
				progress++;
			maxcount=3;
		}
		Log.i(TAG, progress+";"+maxcount);

		return progress+";"+maxcount;
		
	}

    private void showRightTaskwindow(View v) {
   	  vwBlackScreen.setVisibility(View.VISIBLE);
	  // Inflated without a parent, so the layout params are set by hand on the next lines.
	  View layout = ((ActivityMainNew) mContext).getLayoutInflater().inflate(R.layout.popu_task_right, null);
       RelativeLayout.LayoutParams  lp  =   new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.MATCH_PARENT,100); 
	   	 layout.setLayoutParams(lp);
	     layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 popupWindow.dismiss();
	 		}
		});

	     // The popup fills the screen height minus 125 dp.
	     int height=screenHeight-SystemInfo.dip2px(mContext, 125);

	    popupWindow = new PopupWindow(layout,RelativeLayout.LayoutParams.WRAP_CONTENT,
  	    		height, true);
        popupWindow.setFocusable(true);
        // A background drawable together with outside-touchable lets a tap outside close the
        // popup, which fires the dismiss listener that hides the overlay.
        popupWindow.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
   	    popupWindow.setBackgroundDrawable(dw);
 	    popupWindow.setFocusable(true);
	    popupWindow.update();
	    popupWindow.setAnimationStyle(R.style.PopupAnimationRight);  
	    // Anchored at the bottom right, raised 50 dp from the bottom edge.
	    popupWindow.showAtLocation(v, Gravity.BOTTOM|Gravity.RIGHT, 0,SystemInfo.dip2px(mContext,50));	  
	    initRightBanner(layout);
		 popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {  			
					@Override  
					    public void onDismiss() { 
					   	 vwBlackScreen.setVisibility(View.GONE);
 				     }  
				});
        
 	} 
    
    /**
     * Fills the popup rows for the level from getRealLevel. D and A use only the first bar and
     * hide the second row, C and B use both bars, and any other level leaves the layout as
     * inflated.
     */
    private void initRightBanner(View view){
		 TextView tvTaskTitle 		= (TextView)  view.findViewById(R.id.tvTaskTitle); 				
		 View llTask2 		= (View)  view.findViewById(R.id.llTask2); 	

		 TextView 	tvTaksCountContent 		= (TextView)  view.findViewById(R.id.tvTaksCountContent); 		
		 TextView 	tvStartCount 		= (TextView)  view.findViewById(R.id.tvStartCount); 			 
		 TextView 	tvEndCount 			= (TextView)  view.findViewById(R.id.tvEndCount); 				 

		 LayoutProgressNormal 	lpTask1 			= (LayoutProgressNormal) view.findViewById(R.id.lpTask1); 				 
		 LayoutProgressNormal lpTask2 			= (LayoutProgressNormal) view.findViewById(R.id.lpTask2); 	

		 TextView 	tvStartLevel 		= (TextView)  view.findViewById(R.id.tvStartLevel); 			 
		 TextView 	tvEndLevel 			= (TextView)  view.findViewById(R.id.tvEndLevel); 	
		 
		 TextView 	tvTaksLevelContent 		= (TextView)  view.findViewById(R.id.tvTaksLevelContent);
		 
		 // This local shadows the realLevel field; it is computed fresh and the field is left
		 // untouched.
		 String realLevel=getRealLevel(SystemSetting.CURRENT_USER);
		 
		 int maxwidth=SystemInfo.dip2px(mContext, 184);
		 Log.i("realLevel", realLevel);
		 if(realLevel.compareTo("D")==0){
			 tvTaskTitle.setText("糖小队任务1");
			 tvTaksCountContent.setText(Html.fromHtml(
	    			 "<font size=\"3\" color=\"#808080\">招募</font><font size=\"3\" color=\"#ff6065\"> 13 </font>" +
	    					 "<font size=\"3\" color=\"#808080\">个伙伴</font>"));
			 tvStartCount.setText("1");
			 tvEndCount.setText("13");
			 // At D the raw UCount is shown against 13.
			 lpTask1.setProgress(SystemSetting.CURRENT_USER.getUserUCount(), 13, maxwidth);
			 llTask2.setVisibility(View.INVISIBLE);
			 
		 }else if(realLevel.compareTo("C")==0){
			 
			 tvTaskTitle.setText("糖小队任务2");
			 tvTaksCountContent.setText(Html.fromHtml(
	    			 "<font size=\"3\" color=\"#808080\">招募</font><font size=\"3\" color=\"#ff6065\"> 65 </font>" +
	    					 "<font size=\"3\" color=\"#808080\">个伙伴</font>"));
			 tvStartCount.setText("1");
			 tvEndCount.setText("65");
			 // At C, UCount / 5 is shown against 13; a UCount of 30 gives 6.
			 lpTask1.setProgress(SystemSetting.CURRENT_USER.getUserUCount()/5, 13, maxwidth);
			 tvStartLevel.setText("0");
			 tvEndLevel.setText("2");
			 tvTaksLevelContent.setText(Html.fromHtml(
	    			 "<font size=\"3\" color=\"#808080\"> 2 </font>" +
	    					 "<font size=\"3\" color=\"#808080\">位直接邀请的伙伴到达</font><font size=\"3\" color=\"#ff6065\"> 巧克力糖 </font>"));
			 
			int progress=0;
			// These checks use exact equals on the level string rather than levelRank, and the
			// count is capped at 2 to match the bar maximum.
			if(SystemSetting.CURRENT_USER.getChildA().getUserUlevel().equals("C")){
				progress++;
			}
			if(SystemSetting.CURRENT_USER.getChildB().getUserUlevel().equals("C")){
				progress++;
			}
			if(SystemSetting.CURRENT_USER.getChildC().getUserUlevel().equals("C")){
				progress++;
			}
			if(progress>2)
				progress=2;
			 lpTask2.setProgress(progress, 2, maxwidth);
			 
		 }else if(realLevel.compareTo("B")==0){
			 tvTaskTitle.setText("糖小队任务3");
			 tvTaksCountContent.setText(Html.fromHtml(
	    			 "<font size=\"3\" color=\"#808080\">招募</font><font size=\"3\" color=\"#ff6065\"> 600 </font>" +
	    					 "<font size=\"3\" color=\"#808080\">个伙伴</font>"));
			 tvStartCount.setText("1");
			 tvEndCount.setText("600");
			 // At B, UCount / 20 is shown against 30; a UCount of 200 gives 10.
			 lpTask1.setProgress(SystemSetting.CURRENT_USER.getUserUCount()/20, 30, maxwidth);
			 tvStartLevel.setText("0");
			 tvEndLevel.setText("3");
			 tvTaksLevelContent.setText(Html.fromHtml(
	    			 "<font size=\"3\" color=\"#808080\"> 3 </font>" +
	    					 "<font size=\"3\" color=\"#808080\">位直接邀请的伙伴到达</font><font size=\"3\" color=\"#ff6065\"> 糖葫芦 </font>"));
			 int progress=0;
				// Counts the children whose level string is exactly "B", out of 3.
				if(SystemSetting.CURRENT_USER.getChildA().getUserUlevel().equals("B")){
					progress++;
				}
				if(SystemSetting.CURRENT_USER.getChildB().getUserUlevel().equals("B")){
					progress++;
				}
				if(SystemSetting.CURRENT_USER.getChildC().getUserUlevel().equals("B")){
					progress++;
				}
			 lpTask2.setProgress(progress, 3, maxwidth);
		 }else if(realLevel.compareTo("A")==0){
			 tvTaskTitle.setText("糖小队任务4");
			 tvTaksCountContent.setText(Html.fromHtml(
					 "<font size=\"3\" color=\"#808080\"> 3 </font>" +
	    					 "<font size=\"3\" color=\"#808080\">位直接邀请的伙伴到达</font><font size=\"3\" color=\"#ff6065\"> 糖老大 </font>"));
			 tvStartCount.setText("1");
			 tvEndCount.setText("3");
			 // At A the first bar counts the children whose level string is exactly "A", out of 3.
			 int progress=0;
				if(SystemSetting.CURRENT_USER.getChildA().getUserUlevel().equals("A")){
					progress++;
				}
				if(SystemSetting.CURRENT_USER.getChildB().getUserUlevel().equals("A")){
					progress++;
				}
				if(SystemSetting.CURRENT_USER.getChildC().getUserUlevel().equals("A")){
					progress++;
				}
			 lpTask1.setProgress(progress, 3, maxwidth);
			 llTask2.setVisibility(View.INVISIBLE);
		 }
	 }
	 /**
	  * Applies the same rule as getTangNameFromLevel but only returns the code and writes no
	  * field; an unmatched level returns "", which fits no branch in initRightBanner.
	  */
	 private String getRealLevel(UserInfo user){
			if(user.getUserUlevel().equals("E")){
				return "E";
		    }else if(user.getUserUlevel().equals("D")){

		    	return "D";
		    }else 	if(user.getUserUlevel().equals("C")){
		    	if(user.getChildA()!=null&&user.getChildB()!=null&&user.getChildC()!=null){
		    		if(user.getChildA().getUserUCount()>=4&&user.getChildB().getUserUCount()>=4&&user.getChildC().getUserUCount()>=4){
		     	     	return "C";
		    		}else{
		     	    	return "D";
		    		}
		    	}else{
		     	    return "D";
		    	}

		    }else 	if(user.getUserUlevel().equals("B")){
		    	return "B";
		    }else 	if(user.getUserUlevel().equals("A")){
		     	return "A";
		    }else 	if(user.getUserUlevel().equals("X")){
		     	return "X";
		    }
			return "";
		}
}
