/*
 * Renders one invited member's card in a list: name, avatar, level or invitation status, a
 * progress bar and a reminder button. setChildInfo walks the member's children A, B and C in order
 * and shows the first one still pending; only when all three have a level does it show the
 * member's own level and upgrade progress. getTangNameFromLevel must run before getProgress,
 * because it sets the shared realLevel field that getProgress branches on. The reminder button
 * posts a Bundle to the Handler given through setMainHandler, which must be set before the button
 * is pressed.
 */
package com.dorranix.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LayoutSchoolChild extends LinearLayout implements View.OnClickListener {

    /**
     * Uses the class name as the log tag for the avatar URL.
     */
    public static String TAG = LayoutSchoolChild.class.getName();
    Context mContext;
    // 声明控件变量
    ImageView ivUserLogo;
    TextView tvUserName;
    TextView ivUserLevel;
    TextView ivUserChildCount;
    LayoutProgressNormal layoutProgress;
    TextView tvStartLevel;
    TextView tvEndLevel;
    TextView tvprogress;
    Button btNotification;
    int screenWidth;
    int screenHeight;
    /**
     * Pixel width for the progress bar, computed once in initView and passed to every setProgress
     * call.
     */
    int progresswidth;
    /**
     * Level letter chosen by getTangNameFromLevel. It can differ from the user's stored level,
     * because a stored "C" may be shown as "D".
     */
    String realLevel;
    /**
     * Stays null until setMainHandler is called. sendMessage reads it without a check.
     */
    private Handler mainHandler = null;
    /**
     * The `what` code for messages built in sendMessage.
     */
    private int MSG;
    UserInfo mUser;
    /**
     * Position of this card, used in the preference key and copied into the reminder Bundle.
     */
    private int index;

    public LayoutSchoolChild(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with `this` as the root attaches the layout's views to this LinearLayout, so
        // the findViewById calls in initView can find them.
        mInflater.inflate(R.layout.layout_school_child, this);
        mContext = context;
        initView();
    }

    private void initView() {
        // 用户信息
        ivUserLogo = (ImageView) findViewById(R.id.ivUserLogo);
        tvUserName = (TextView) findViewById(R.id.ivUserName);
        ivUserLevel = (TextView) findViewById(R.id.ivUserLevel);
        ivUserChildCount = (TextView) findViewById(R.id.ivUserChildCount);
        tvStartLevel = (TextView) findViewById(R.id.tvStartLevel);
        tvEndLevel = (TextView) findViewById(R.id.tvEndLevel);
        btNotification = (Button) findViewById(R.id.btNotification);
        this.tvprogress = (TextView) findViewById(R.id.tvprogress);

        layoutProgress = (LayoutProgressNormal) findViewById(R.id.layoutProgress);
        // Button clicks go through this anonymous listener, not through this class's own onClick.
        btNotification.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendMessage();
            }
        });
        // Converts 200 dp to pixels for the current screen density.
        progresswidth = SystemInfo.dip2px(mContext, 200);
    }

    /**
     * Stores the user for sendMessage and loads the avatar. It also sets the reminder button's
     * state from today's saved record for this index.
     */
    public void setChildInfo(UserInfo user, int index) {
        this.mUser = user;
        // Called first so that realLevel is set before showFullInfo calls getProgress.
        String currentLevel = getTangNameFromLevel(user);
        tvUserName.setText(user.getUserName());
        tvprogress.setText("当前小伙伴");
        ivUserChildCount.setText("");
        // Each pair of branches handles one child. If the child is null, the card shows that it is
        // waiting for an invite. If the child's level is empty, the card shows that child's
        // onboarding step. Otherwise control falls through to the next child.
        if (user.getChildA() == null) {
            tvEndLevel.setText("成功邀请");
            ivUserLevel.setText(Html
                    .fromHtml("<font size=\"3\" color=\"#808080\">尚未邀请成功</font>"));
            layoutProgress.setProgress(0, 4, progresswidth);
            tvStartLevel.setText("等待邀请");
        } else if (user.getChildA().getUserUlevel().equals("")) {
            tvEndLevel.setText("成功邀请");
            ivUserLevel.setText(Html
                    .fromHtml("<font size=\"3\" color=\"#808080\">尚未邀请成功</font>"));
            // Maps the step onto a 4-slot bar. For example, step 0 fills 1 of 4 slots and step 2
            // fills 3 of 4.
            layoutProgress.setProgress(user.getChildA().getUserStep() + 1, 4,
                    progresswidth);
            // Steps other than 0, 1 and 2 leave the start label as it was.
            if (user.getChildA().getUserStep() == 0) {
                tvStartLevel.setText("阅读新手手册");
            } else if (user.getChildA().getUserStep() == 1) {
                tvStartLevel.setText("完成分班考试");
            } else if (user.getChildA().getUserStep() == 2) {
                tvStartLevel.setText("加入学生会");
            }
        } else if (user.getChildB() == null) {
            ivUserChildCount.setText("");
            tvEndLevel.setText("成功邀请");
            // Child A has a level but B is missing, so the confirmed invite count shown is 1.
            ivUserLevel
                    .setText(Html
                            .fromHtml("<font size=\"3\" color=\"#808080\">成功邀请：</font><font size=\"3\" color=\"#ff6065\"> 1</font><font size=\"3\" color=\"#808080\">人</font>"));
            layoutProgress.setProgress(0, 4, progresswidth);
            tvStartLevel.setText("等待邀请");
        } else if (user.getChildB().getUserUlevel().equals("")) {
            tvEndLevel.setText("成功邀请");
            ivUserLevel
                    .setText(Html
                            .fromHtml("<font size=\"3\" color=\"#808080\">成功邀请：</font><font size=\"3\" color=\"#ff6065\"> 1</font><font size=\"3\" color=\"#808080\">人</font>"));
            layoutProgress.setProgress(user.getChildB().getUserStep() + 1, 4,
                    progresswidth);
            if (user.getChildB().getUserStep() == 0) {
                tvStartLevel.setText("阅读新手手册");
            } else if (user.getChildB().getUserStep() == 1) {
                tvStartLevel.setText("完成分班考试");
            } else if (user.getChildB().getUserStep() == 2) {
                tvStartLevel.setText("加入学生会");
            }
        } else if (user.getChildC() == null) {
            ivUserChildCount.setText("");
            tvEndLevel.setText("成功邀请");
            // Children A and B have levels but C is missing, so the count shown is 2.
            ivUserLevel
                    .setText(Html
                            .fromHtml("<font size=\"3\" color=\"#808080\">成功邀请：</font><font size=\"3\" color=\"#ff6065\"> 2</font><font size=\"3\" color=\"#808080\">人</font>"));
            layoutProgress.setProgress(0, 4, progresswidth);
            tvStartLevel.setText("等待邀请");
        } else if (user.getChildC().getUserUlevel().equals("")) {
            tvEndLevel.setText("成功邀请");
            ivUserLevel
                    .setText(Html
                            .fromHtml("<font size=\"3\" color=\"#808080\">成功邀请：</font><font size=\"3\" color=\"#ff6065\"> 2</font><font size=\"3\" color=\"#808080\">人</font>"));
            layoutProgress.setProgress(user.getChildC().getUserStep() + 1, 4,
                    progresswidth);
            if (user.getChildC().getUserStep() == 0) {
                tvStartLevel.setText("阅读新手手册");
            } else if (user.getChildC().getUserStep() == 1) {
                tvStartLevel.setText("完成分班考试");
            } else if (user.getChildC().getUserStep() == 2) {
                tvStartLevel.setText("加入学生会");
            }
        } else {
            // 显示下一级等级和进度
            showFullInfo(user, currentLevel);
        }

        // 显示图片
        if (!mUser.getUserLogo().equals("")) {
            String imageUrl = SystemSetting.SERVICE_ALIYUN_IMAGE_URL
                    + mUser.getUserLogo();
            Log.i(TAG, imageUrl);
            HttpImageCache image = new HttpImageCache(mContext, imageUrl);
            image.into(ivUserLogo);
        }

        this.index = index;
        SharedPreferences preferences = mContext.getSharedPreferences("qiketangconfig",
                Context.MODE_PRIVATE);
        // 同一天内每个小伙伴只能提醒一次
        String info = preferences.getString("noti" + index, "");
        // The saved value is "date,flag". The button is disabled only when the date equals today
        // in yyyy-MM-dd form and the flag parses to 1. A record from an earlier day leaves the
        // button enabled.
        if (!info.equals("")) {
            String[] strs = info.split(",");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String today = sdf.format(new Date());
            if (strs[0].equals(today)) {
                if (Integer.parseInt(strs[1]) == 1) {
                    btNotification.setBackgroundResource(R.drawable.bg_button_unable);
                    btNotification.setEnabled(false);
                }
            }
        }
    }

    // 显示完整信息
    private void showFullInfo(UserInfo user, String currentLevel) {
        ivUserLevel
                .setText(Html
                        .fromHtml("<font size=\"3\" color=\"#808080\">级别：</font><font size=\"3\" color=\"#00c7b6\"> "
                                + currentLevel + "</font>"));
        ivUserChildCount
                .setText(Html
                        .fromHtml("<font size=\"3\" color=\"#808080\">糖小队：</font><font size=\"3\" color=\"#ff6065\"> "
                                + user.getUserUCount()
                                + "</font><font size=\"3\" color=\"#808080\">人</font>"));
        tvprogress.setText("升级进度");
        tvStartLevel.setText(currentLevel);
        // The end label is the level after the current one, or empty after the last level.
        tvEndLevel.setText(getNextLeveNamel(currentLevel));
        // 显示进度
        String strProgress = getProgress(user);
        int progress = Integer.parseInt(strProgress.split(";")[0]);
        int max = Integer.parseInt(strProgress.split(";")[1]);
        layoutProgress.setProgress(progress, max, progresswidth);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * 回调方法
     */
    public void setMainHandler(Handler mainHandler, int msgAdmin) {
        this.mainHandler = mainHandler;
        this.MSG = msgAdmin;
    }

    // 根据等级
    private String getTangNameFromLevel(UserInfo user) {
        String currentLevel = "";
        if (user.getUserUlevel().equals("E")) {
            realLevel = "E";
            currentLevel = "小奶糖";
        } else if (user.getUserUlevel().equals("D")) {
            realLevel = "D";
            currentLevel = "棒棒糖";
        } else if (user.getUserUlevel().equals("C")) {
            // 校验
            if (user.getChildA() != null && user.getChildB() != null
                    && user.getChildC() != null) {
                if (user.getChildA().getUserUCount() >= 4
                        && user.getChildB().getUserUCount() >= 4
                        && user.getChildC().getUserUCount() >= 4) {
                    realLevel = "C";
                    currentLevel = "巧克力糖";
                } else {
                    realLevel = "D";
                    currentLevel = "棒棒糖";
                }
            } else {
                realLevel = "D";
                currentLevel = "棒棒糖";
            }
        } else if (user.getUserUlevel().equals("B")) {
            realLevel = "B";
            currentLevel = "糖葫芦";
        } else if (user.getUserUlevel().equals("A")) {
            realLevel = "A";
            currentLevel = "糖老大";
        } else if (user.getUserUlevel().equals("X")) {
            realLevel = "X";
            currentLevel = "毕业";
        }
        return currentLevel;
    }

    // 获取下一级等级名
    private String getNextLeveNamel(String currentLevel) {
        String nextLeveNamel = "";
        if (currentLevel.equals("小奶糖")) {
            nextLeveNamel = "棒棒糖";
        } else if (currentLevel.equals("棒棒糖")) {
            nextLeveNamel = "巧克力糖";
        } else if (currentLevel.equals("巧克力糖")) {
            nextLeveNamel = "糖葫芦";
        } else if (currentLevel.equals("糖葫芦")) {
            nextLeveNamel = "糖老大";
        } else if (currentLevel.equals("糖老大")) {
            nextLeveNamel = "毕业";
        }
        return nextLeveNamel;
    }

    // 获取进度，当前进度/最大进度
    private String getProgress(UserInfo user) {
        int progress = 0;
        int maxcount = 0;
        int levelProgress = 0;

        // 级别进度+满编进度 / 总进度
        if (realLevel.equals("D")) {
            // 每个小伙伴最多计3
            if (user.getChildA() != null) {
                if (user.getChildA().getUserUCount() < 4) {
                    progress += (user.getChildA().getUserUCount() - 1);
                } else {
                    progress += 3;
                }
            }

            if (user.getChildB() != null) {
                if (user.getChildB().getUserUCount() < 4) {
                    progress += (user.getChildB().getUserUCount() - 1);
                } else {
                    progress += 3;
                }

            }

            if (user.getChildC() != null) {
                if (user.getChildC().getUserUCount() < 4) {
                    progress += (user.getChildC().getUserUCount() - 1);
                } else {
                    progress += 3;
                }
            }

            maxcount = 9;
        } else if (realLevel.equals("C")) {
            // 满编进度
            progress += (user.getUserUCount() - 14) / 4;
            // 升级进度
            if (UserInfo.levelRank(user.getChildA().getUserUlevel()) >= UserInfo.levelRank("C")) {
                levelProgress += 1;
            }

            if (UserInfo.levelRank(user.getChildB().getUserUlevel()) >= UserInfo.levelRank("C")) {
                levelProgress += 1;
            }

            if (UserInfo.levelRank(user.getChildC().getUserUlevel()) >= UserInfo.levelRank("C")) {
                levelProgress += 1;
            }
            // 升级进度最多计2
            if (levelProgress == 3) {
                levelProgress = 2;
            }
            progress += levelProgress;
            maxcount = 15;
        } else if (realLevel.equals("B")) {
            // For example, UCount 62 gives (62-14)/24 = 2. A child counts when its level is B or
            // higher.
            progress += (user.getUserUCount() - 14) / 24;
            // 升级进度
            if (UserInfo.levelRank(user.getChildA().getUserUlevel()) >= UserInfo.levelRank("B")) {
                progress += 1;
            }

            if (UserInfo.levelRank(user.getChildB().getUserUlevel()) >= UserInfo.levelRank("B")) {
                progress += 1;
            }

            if (UserInfo.levelRank(user.getChildC().getUserUlevel()) >= UserInfo.levelRank("B")) {
                progress += 1;
            }
            maxcount = 27;
        } else if (realLevel.equals("A")) {
            // 升级进度
            if (UserInfo.levelRank(user.getChildA().getUserUlevel()) >= UserInfo.levelRank("A")) {
                progress += 1;
            }

            if (UserInfo.levelRank(user.getChildB().getUserUlevel()) >= UserInfo.levelRank("A")) {
                progress += 1;
            }

            if (UserInfo.levelRank(user.getChildC().getUserUlevel()) >= UserInfo.levelRank("A")) {
                progress += 1;
            }
            maxcount = 3;
        }
        return progress + ";" + maxcount;
    }

    /**
     * Builds and posts the reminder request to mainHandler using the Bundle keys ACTION, msgtype,
     * index and msg.
     */
    private void sendMessage() {
        Message message = mainHandler.obtainMessage(MSG);
        Bundle bund = new Bundle();
        bund.putString("ACTION", "ACTIOIN_SEND_MESSAGE");
        bund.putInt("msgtype", 2);
        bund.putInt("index", index);
        String notiInfo = "时间紧迫哦~抓紧提醒你的小伙伴完成任务！加油！";
        // The payload is built by string concatenation with single-quoted keys. It names the
        // sender's id and name and the target's id.
        String Message1 = "{'t':" + 2015 + ","
                + "'c':[{'fromuserid':'" + SystemSetting.USERID
                + "','touserid':'" + mUser.getUserId() + "','title':'来自"
                + SystemSetting.CURRENT_USER.getUserName()
                + "的提醒消息'" + ",'message':'" + notiInfo + "'" + "}" + "]" + "}";
        bund.putString("msg", Message1);
        message.setData(bund);
        // Delivers the message to mainHandler, the target set by obtainMessage.
        message.sendToTarget();
    }
}
