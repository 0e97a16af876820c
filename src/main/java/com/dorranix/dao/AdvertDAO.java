/*
 * Reads and writes Advert rows through an ORMLite Dao obtained from AdvertDataBaseHelper. Lookups
 * by advert_id, ad_apkname, ad_type or ad_task return the first match or null. The list queries
 * return null or an empty list on failure, and the two-argument updateAdvert replaces the whole
 * table. Each SQLException is printed and swallowed, so callers see failure only as null, false or
 * an empty result.
 */
package com.dorranix.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.dorranix.db.AdvertDataBaseHelper;
import com.dorranix.pojo.Advert;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AdvertDAO
{
    private AdvertDataBaseHelper helper;
    private Dao<Advert, Integer> AdvertDaoOpe;

    /**
     * If the helper or Dao lookup throws, AdvertDaoOpe stays null and every later method call
     * throws NullPointerException.
     */
    public AdvertDAO(Context context) 
    {
        try
        {
            helper = AdvertDataBaseHelper.getHelper(context);
            AdvertDaoOpe = helper.getDao(Advert.class);
        } 
        catch (SQLException e)
        {
            e.printStackTrace();
        }            
    }
    
    /**
     * 获取广告列表
     * @return
     * @return: List<Advert>
     */
    public List<Advert> getAllAdverts()
    {
    	try
    	{
			// Returns null, not an empty list, when the query fails.
			return AdvertDaoOpe.queryForAll();
		}
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    	return null;
    }
    
    public List<String> getAllAdvertIds()
    {
    	try
    	{
    	    List<String>idlist=new ArrayList<String>();
			List<Advert> adList=AdvertDaoOpe.queryForAll();
			for(Advert advert:adList)
			{
				// String concatenation turns each id into its text form, e.g. id 42 becomes "42".
				idlist.add(advert.getAdvert_id()+"");
			}
			return idlist;
		}
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    	return null;
    }
    
    public List<Advert> getLockAdverts(List<String>openlist)
    {
    	List<Advert>returnlist=new ArrayList<Advert>();
    	try
    	{
    		// Results keep ascending ad_income order, and any advert whose getAdvert_id() is
    		// contained in openlist is left out; a failed query yields the empty list.
    		List<Advert>list=AdvertDaoOpe.queryBuilder().orderBy("ad_income", true).query();
    		for(Advert advert:list)
    		{
    			if(!openlist.contains(advert.getAdvert_id()))
    			{
    			    returnlist.add(advert);
    			}
    		}
    		return returnlist;
		}
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    	return returnlist;
    }
    
    public boolean isExists(String id)
    {
    	 try 
         {
          	 List<Advert>advert=AdvertDaoOpe.queryBuilder().where().eq("advert_id", id).query();
           	 // True when at least one row has this advert_id.
           	 if(advert.size()>0)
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
    
    public Advert getAdvertById(String id)
    {
    	Advert advert=null;
    	try
    	{
			advert=AdvertDaoOpe.queryBuilder().where().eq("advert_id", id).queryForFirst();
		} 
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    	return advert;
    }
    
    public Advert getInmobiAdvert()
    {
    	Advert advert=null;
    	try
    	{
			advert=AdvertDaoOpe.queryBuilder().where().eq("ad_type", 3).queryForFirst();
		} 
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    	return advert;
    }
    
    public Advert getTaskAdvert()
    {
    	Advert advert=null;
    	try
    	{
			advert=AdvertDaoOpe.queryBuilder().where().eq("ad_task", 1).queryForFirst();
		} 
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    	return advert;
    }
    
    public Advert getAdvertByApkName(String ApkName)
    {
    	Advert advert=null;
    	try
    	{
			advert=AdvertDaoOpe.queryBuilder().where().eq("ad_apkname", ApkName).queryForFirst();
		} 
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    	return advert;
    }
    
    public void updateAdvert(List<Advert>adverts,List<String>adidList)
    {
    	try 
    	{
			// Clears every row first; the inserts below still run if this delete fails, and each
			// failed insert is skipped, so the table can end up only partly filled.
			AdvertDaoOpe.deleteBuilder().delete();
		} 
    	catch (SQLException e1) 
    	{
			e1.printStackTrace();
		}
    	
    	for(Advert advert:adverts)
    	{
    		try
    		{
    			Log.i("TAG", advert.getAdvert_id()+"|"+advert.getAdvert_type());
    			AdvertDaoOpe.create(advert);
    		} 
    		catch (SQLException e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    public void updateAdvert(Advert advert)
    {
    	try
    	{
    	    // Inserts or updates by the entity's id, then re-reads the row by advert_id only to
    	    // log its task value.
    	    AdvertDaoOpe.createOrUpdate(advert);
    	    Advert newadvert= AdvertDaoOpe.queryBuilder().where().eq("advert_id", advert.getAdvert_id()).queryForFirst();
    	    Log.i("newadvert", "renwu:"+newadvert.getAdver_task());
		} 
    	catch (SQLException e)
    	{
			e.printStackTrace();
		}
    }
    
    public void InsertAdvert(Advert advert)
    {
    	try
    	{
			AdvertDaoOpe.create(advert);
		} 
    	catch (SQLException e) 
    	{
			e.printStackTrace();
		}
    }
}
