/*
 * Keeps two tables from AppOpenDataBaseHelper: AppInfo rows that mark an app id as downloaded
 * (app_type 3), and AppSignup rows that hold a per-ad count, an income date and display fields.
 * The download methods are synchronized on the DAO instance, so insert, check and delete calls on
 * one instance do not interleave. The signup side offers single upserts, a date-stamped increment
 * in Signup, bulk replacement of the whole table, and lookups by ad_id, date or package name.
 * SQLExceptions are printed and swallowed throughout; InsertSignup and both InsertSignups return
 * true even when a write failed.
 */
package com.dorranix.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.dorranix.db.AppOpenDataBaseHelper;
import com.dorranix.pojo.AppInfo;
import com.dorranix.pojo.AppSignup;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppInfoDAO
{
    private AppOpenDataBaseHelper helper;
	private Dao<AppInfo, Integer> AppInfoDaoOpe;
	private Dao<AppSignup,Integer>AppSignupDaoOpe;
	
    public AppInfoDAO(Context context) 
    {
        try
        {
            helper = AppOpenDataBaseHelper.getHelper(context);
            AppInfoDaoOpe = helper.getDao(AppInfo.class);
            AppSignupDaoOpe=helper.getDao(AppSignup.class);
        } 
        catch (SQLException e)
        {
            e.printStackTrace();
        }            
    }	
    
    /**
     * Each call adds a new row even when one already exists for app_id; isExistsDown can be
     * checked first.
     */
    public synchronized void insertNewDown(String app_id)
    {
    	AppInfo appopen=new AppInfo();
    	appopen.setAd_id(app_id);
    	appopen.setUser_id("");
    	appopen.setApp_type(3);
    	try 
    	{
			AppInfoDaoOpe.create(appopen);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
   
    public synchronized boolean isExistsDown(String app_id)
    {
    	try
    	{
    		List<AppInfo>list=AppInfoDaoOpe.queryBuilder().where().eq("ad_id", app_id).and().eq("app_type", 3).query();
    		if(list.size()>0)
    		{
    			return true;
    		}
		} 
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * createOrUpdate matches on the entity's id; this method always returns true.
     */
    public boolean InsertSignup(String ad_id,int times,String income_date,String adlogo,String adsignincome,String adsignincomeum,String adname)
    {
       AppSignup signup=new AppSignup();
       signup.setAd_id(ad_id);
       signup.setIncome_date(income_date);
       signup.setSignup_type(0);
       signup.setTimes(times);
       signup.setUser_id("");
       signup.setAdlogo(adlogo);
       signup.setAdsignincome(adsignincome);
       signup.setAdsignincomeum(adsignincomeum);
       signup.setAdname(adname);
       try 
       {    	  
           AppSignupDaoOpe.createOrUpdate(signup);    	   
	   }
       catch (SQLException e) 
	   {
	       e.printStackTrace();
	   }        
       return true;
    }

    /**
     * "today" uses yyyy-MM-dd in the device's default time zone, so it changes at local midnight.
     */
    public boolean Signup(String ad_id)
    {
    	try
    	{
    	    AppSignup signup=AppSignupDaoOpe.queryBuilder().where().eq("ad_id", ad_id).queryForFirst();
    	    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    	    String today=sdf.format(new Date());    	    
    		// An existing row gets today's date and times+1, e.g. 4 becomes 5; with no row, a new
    		// one is created with times 11 and today's date. Returns false only when a query or
    		// write throws.
    		if(signup!=null)
    		{
    			signup.setIncome_date(today);
    			signup.setTimes(signup.getTimes()+1);
    			AppSignupDaoOpe.update(signup);
    		}
    		else
    		{
    			AppSignup signup1=new AppSignup();
    			signup1.setIncome_date(today);
    			signup1.setTimes(11);
    			AppSignupDaoOpe.create(signup1);
    		}
    		return true;
    	}
    	catch(SQLException e)
    	{
    		e.printStackTrace();
    	}
    	return false;
    }

    
    public Map<String,AppSignup>getSignupList()
    {
    	Map<String,AppSignup>openList=new HashMap<String,AppSignup>();
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	    String today=sdf.format(new Date());
    	try
    	{
			// Only rows whose income_date is not today are returned, keyed by ad_id; a repeated
			// ad_id keeps the last row read.
			List<AppSignup>applist=AppSignupDaoOpe.queryBuilder().where().ne("income_date",today).query();
			for(AppSignup app:applist)
			{
				openList.put(app.getAd_id(), app);
			}
			return openList;
		} 
    	catch (SQLException e) 
    	{
			e.printStackTrace();
		}
    	return openList;
    }
    
    /**
     * Every list is read at adlist's indexes, so each must be at least as long as adlist, or get
     * throws IndexOutOfBoundsException.
     */
    public boolean InsertSignups(List<String>adlist,List<Integer>timeslist,List<String>datelist,List<String>infroms,List<String>logolist,List<String>incomelist,List<String>incomeumlist,List<String>namelist,List<String>packgerlist)
    {
    	try
    	{
    		// Wipes the table before the inserts; the inserts still run if the wipe fails, and a
    		// failed row is skipped.
    		AppSignupDaoOpe.deleteBuilder().delete();
    	} 
    	catch (SQLException e1) 
    	{
    		e1.printStackTrace();
    	}
    	for(int i=0;i<adlist.size();i++)
    	{
    		AppSignup signup=new AppSignup();
    		signup.setAd_id(adlist.get(i));
    		signup.setIncome_date(datelist.get(i));
    		signup.setSignup_type(0);
    		signup.setTimes(timeslist.get(i));
    		// infroms entries must be decimal integers, e.g. "2" becomes signfrom 2; a
    		// NumberFormatException is not caught and stops the loop midway, with the table
    		// already cleared.
    		signup.setSignfrom(Integer.parseInt(infroms.get(i)));
    		signup.setUser_id("");
    		signup.setAdlogo(logolist.get(i));
    		signup.setAdsignincome(incomelist.get(i));
    		signup.setAdsignincomeum(incomeumlist.get(i));
    		signup.setAdname(namelist.get(i));
    		signup.setAdpackname(packgerlist.get(i));
    		try
    		{
    			AppSignupDaoOpe.create(signup);
    		} 
    		catch (SQLException e)
    		{
    	   		e.printStackTrace();
    		}
    	}    	
    	return true;
    }
    
    /**
     * Same replace-all as the list-based overload, but inserts the given objects as they are.
     */
    public boolean InsertSignups(List<AppSignup>signuplist)
    {
    	try
    	{
    		AppSignupDaoOpe.deleteBuilder().delete();
    	} 
    	catch (SQLException e1) 
    	{
    		e1.printStackTrace();
    	}
    	for(int i=0;i<signuplist.size();i++)
    	{
    		AppSignup signup=signuplist.get(i);
    		try
    		{
    			AppSignupDaoOpe.create(signup);
    		} 
    		catch (SQLException e)
    		{
    	   		e.printStackTrace();
    		}
    	}    	
    	return true;
    }
    
    public AppSignup getAdvertById(String id)
    {
    	AppSignup signup=null;
    	try
    	{
			signup=AppSignupDaoOpe.queryBuilder().where().eq("ad_id", id).queryForFirst();
		} 
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    	return signup;
    }
    
    /**
     * True only when one row matches both ad_id and the exact income_date string.
     */
    public boolean isExistsSignup(String ad_id,String income_date)
    {
    	try
    	{
			AppSignup signup=AppSignupDaoOpe.queryBuilder().where().eq("ad_id", ad_id).and().eq("income_date", income_date).queryForFirst();
			if(signup!=null)
			{
				return true;
			}
		} 
    	catch (SQLException e) 
    	{
			e.printStackTrace();
		}
		return false;
    }
        
    public AppSignup getSignup(String apkName)
    {
    	AppSignup signup=null;
    	try 
    	{
    		// First match on adpackname, or null when there is none or on error.
    		signup=AppSignupDaoOpe.queryBuilder().where().eq("adpackname", apkName).queryForFirst();
    		if(signup==null)
    		{
    			return null;
    		}
    	} 
    	catch (SQLException e) 
    	{
			e.printStackTrace();
		}
    	return signup;
    }
    
    public synchronized void deleteDown(String app_id)
    {
    	try
    	{
    		// Deletes only this app_id's rows with app_type 3, the same pair that insertNewDown
    		// writes and isExistsDown checks.
    		DeleteBuilder<AppInfo, Integer> deleteBuilder = AppInfoDaoOpe.deleteBuilder();
	    	//删除条件
	    	deleteBuilder.where().eq("ad_id", app_id).and().eq("app_type", 3);
	    	deleteBuilder.delete();
		} 
    	catch (SQLException e1) 
    	{
			e1.printStackTrace();
		}
    }
}
