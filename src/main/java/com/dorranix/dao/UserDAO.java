/*
 * Persists users and their task entries through two ORMLite DAOs taken from UserDataBaseHelper.
 * Users form a tree: each row may name up to three child user ids, which getUserInfo loads and
 * saveUser writes by recursion down the tree. The income methods change counters on the UserInfo
 * passed in and then write the whole object back. Task entries pair an app id with a user id; they
 * can be read, added one at a time, replaced as a whole set, or deleted per user.
 */
package com.dorranix.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorranix.db.UserDataBaseHelper;
import com.dorranix.pojo.UserInfo;
import com.dorranix.pojo.UserToast;
import com.dorranix.util.SystemSetting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserDAO {
	private UserDataBaseHelper helper=null;
	private Dao<UserInfo, Integer> UserInfoDaoOpe;
	private Dao<UserToast, Integer> UserToastDaoOpe;
	
	
	public UserDAO(Context context) {

		try {
			helper=UserDataBaseHelper.getHelper(context);
			UserInfoDaoOpe=helper.getDao(UserInfo.class);
			UserToastDaoOpe=helper.getDao(UserToast.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    

	}

	/**
	 * 获取用户信息
	 * @param user_id
	 * @return

	 */
	public UserInfo getUserInfo(String user_id) {
		UserInfo user=null;
		try {
			
			// The lookup is by the userId string, not by the integer primary key.
			user=UserInfoDaoOpe.queryBuilder().where().eq("userId", user_id).queryForFirst();
			if(user!=null){
				if(user.getChildAId()!=null&&!user.getChildAId().equals("")){
					// Each child is loaded by this same method, so grandchildren are filled in
					// too, and a child id with no stored row gets a new blank row created for it.
					UserInfo childa=this.getUserInfo(user.getChildAId());
					user.setChildA(childa);
				}
				if(user.getChildBId()!=null&&!user.getChildBId().equals("")){
					UserInfo childb=this.getUserInfo(user.getChildBId());
					user.setChildB(childb);
				}
				if(user.getChildCId()!=null&&!user.getChildCId().equals("")){
					UserInfo childc=this.getUserInfo(user.getChildCId());
					user.setChildC(childc);
				}
			}else{
				// An unknown user_id never yields null: a row holding only the userId is inserted
				// and returned. Null comes back only after a SQLException.
				user=new UserInfo();
				user.setUserId(user_id);
				UserInfoDaoOpe.create(user);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			user=null;
		}
		return user;
	}

	public void saveUser(UserInfo user) {
		try {
			// The parent is written first, then each non-null child is saved recursively.
			// A user already stored under this userId (a team member built anew) updates that row.
			UserInfo old=UserInfoDaoOpe.queryBuilder().where().eq("userId", new SelectArg(user.getUserId())).queryForFirst();
			if(old!=null){
				user.setId(old.getId());
			}
			// Because the id was copied from the stored row, createOrUpdate updates that row
			// instead of inserting a second one with the same userId.
			Dao.CreateOrUpdateStatus status = UserInfoDaoOpe.createOrUpdate(user);
			if(status.isCreated())
			{
				Log.i("user", "创建新用户");
			}else
			{
				Log.i("user", "更新用户");
			}
			if(user.getChildA()!=null){
				this.saveUser(user.getChildA());
			}
			if(user.getChildB()!=null){
				this.saveUser(user.getChildB());
			}
			if(user.getChildC()!=null){
				this.saveUser(user.getChildC());
			}
		} catch (SQLException e) {

			e.printStackTrace();
		}
	}

	public void saveUserIncome(int incometype, int addIncome, UserInfo user) {
		try {

			// Types 1, 2, 3, 4 and 6 each add addIncome to their own category, to its running
			// total and to the current balance. For example, type 2 with addIncome 5 on a current
			// balance of 10 leaves current at 15 and raises flip and flip total by 5. Any other
			// type changes no field, but the user is still written.
			if (incometype == 1) {
				user.setUserIncomeDownload(user.getUserIncomeDownload() + addIncome);
				user.setUserIncomeDownloadTotal(user.getUserIncomeDownloadTotal() + addIncome);
				user.setUserIncomeCurrent(user.getUserIncomeCurrent() + addIncome);
			}
			if (incometype == 2) {
				user.setUserIncomeFlip(user.getUserIncomeFlip()+addIncome);
				user.setUserIncomeFlipTotal(user.getUserIncomeFlipTotal()+addIncome);
				user.setUserIncomeCurrent(user.getUserIncomeCurrent()+addIncome);
			}
			if (incometype == 3) {
				user.setUserIncomeShare(user.getUserIncomeShare() + addIncome);
				user.setUserIncomeShareTotal(user.getUserIncomeShareTotal() + addIncome);
				user.setUserIncomeCurrent(user.getUserIncomeCurrent() + addIncome);
			}
			if (incometype == 4) {
				user.setUserIncomeUmbrella(user.getUserIncomeUmbrella() + addIncome);
				user.setUserIncomeUmbrellaTotal(user.getUserIncomeUmbrellaTotal() + addIncome);
				user.setUserIncomeCurrent(user.getUserIncomeCurrent() + addIncome);
			}
			if (incometype == 6) {
				user.setUserIncomeOther(user.getUserIncomeOther() + addIncome);
				user.setUserIncomeOtherTotal(user.getUserIncomeOtherTotal() + addIncome);
				user.setUserIncomeCurrent(user.getUserIncomeCurrent() + addIncome);
			}
			

			UserInfoDaoOpe.createOrUpdate(user);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void saveUserIncome(UserInfo user) {
		try {
			UserInfoDaoOpe.createOrUpdate(user);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<String> getUserToast(String user_id) {
		List<String> ToastIdList=new ArrayList<String>();
		try {
			// like applies SQL LIKE, so a % or _ inside user_id acts as a wildcard.
			List<UserToast> toastList = UserToastDaoOpe.queryBuilder().where().like("userId", user_id).query();
			Log.i("renwu", "查询任务"+user_id);
			for(UserToast toast:toastList){
				ToastIdList.add(toast.getAppid());
				Log.i("renwu", "任务信息"+toast.getAppid()+"|"+user_id);
			}
			// Returns an empty list, not null, when the query fails or finds nothing.
			return ToastIdList;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return ToastIdList;
	}

	public void addUserToast(String ad_id,String user_id) {

		UserToast Toast = new UserToast();
		Toast.setAppid(ad_id);
		Toast.setUserId(user_id);
		try {
			int suc= UserToastDaoOpe.create(Toast);
			
			Log.i("renwu", "插入任务"+ad_id+"|"+user_id+"|"+suc);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void addUserToasts(List<String> task_list) {

		try {
			// Clears the whole task table for every user before inserting; if this delete fails,
			// the inserts still run.
			UserToastDaoOpe.deleteBuilder().delete();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		for(String ad_id:task_list)
		{
			UserToast Toast = new UserToast();
			Toast.setAppid(ad_id);
			// Every new row belongs to SystemSetting.USERID, whichever user owned the rows that
			// were cleared.
			Toast.setUserId(SystemSetting.USERID);
			try {
				UserToastDaoOpe.create(Toast);
				
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteAllTask(String userID) {
		DeleteBuilder<UserToast, Integer> deleteBuilder = UserToastDaoOpe.deleteBuilder();
		try {
			// Only the rows of userID are removed, unlike addUserToasts, which empties the whole
			// table.
			deleteBuilder.where().eq("userId", userID);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
