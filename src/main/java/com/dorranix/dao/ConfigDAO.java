/*
 * Stores string settings as Config rows keyed by the tbkey column. getValue and the two list
 * readers return empty results rather than null when a key is missing or a query fails. saveValue
 * updates the first row with the key or inserts a new one, then prints every row to standard
 * output.
 */
package com.dorranix.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.dorranix.db.ConfigDataBaseHelper;
import com.dorranix.pojo.Config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 总体配置连接
 * */
public class ConfigDAO
{
	private ConfigDataBaseHelper helper;
	private Dao<Config, Integer> ConfigDaoOpe;
	public static final String SHARE_KEY="mShareList";
	public static final String OPEN_KEY="openstring";
	public static final String INSTALL_KEY="installstring";
	public ConfigDAO(Context context) 
    {
       try
       {
           helper = ConfigDataBaseHelper.getHelper(context);
           ConfigDaoOpe = helper.getDao(Config.class);
       } 
       catch (SQLException e)
       {
           e.printStackTrace();
       }            
    }
	
	/**
	 * A missing key and a query failure both give "".
	 */
	public String getValue(String key)
	{
		try 
		{
			Config config=ConfigDaoOpe.queryBuilder().where().eq("tbkey", key).queryForFirst();
			if(config!=null)
			{
				return config.getValue();
			}
		} catch (SQLException e) 
		{			
			e.printStackTrace();
		}
		return "";
	}
	
	public void saveValue(String key,String value)
	{
		System.out.println(key+":"+value);
		Config config=new Config();
		config.setKey(key);
		config.setValue(value);
		try 
		{
			// Updating the existing row keeps one row per key; calling create alone would add
			// duplicates for queryForFirst to choose among.
			Config old=ConfigDaoOpe.queryBuilder().where().eq("tbkey", key).queryForFirst();
			if(old!=null)
			{
				old.setValue(value);
				ConfigDaoOpe.update(old);
				System.out.println("更新就记录"+value);
			}
			else 
			{
				ConfigDaoOpe.create(config);
				System.out.println("插入新纪录"+value);
			}
			
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			// Dumps the whole table to stdout after every save.
			List<Config>list=ConfigDaoOpe.queryForAll();
			for(Config conf:list)
			{
				System.out.println(conf.toString());
			}
		} 
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	public List<String> getListValue(String key)
	{
		List<String>valueList=new ArrayList<String>();
		try 
		{
			Config config=ConfigDaoOpe.queryBuilder().where().eq("tbkey", key).queryForFirst();
			if(config!=null)
			{				
				// String.split drops trailing empty pieces, so "a,b," gives [a, b], while "a,,b"
				// keeps an empty middle entry.
				String [] strs=config.getValue().split(",");
				for (String str:strs)
				{
					valueList.add(str);
				}
				return valueList;
			}
		} catch (SQLException e) 
		{
			e.printStackTrace();
		}
		return valueList;
	}
	
	
	public List<String> getOpenList(String key)
	{
		List<String>valueList=new ArrayList<String>();
		try 
		{
			Config config=ConfigDaoOpe.queryBuilder().where().eq("tbkey", key).queryForFirst();
			if(config!=null)
			{				
				String [] strs=config.getValue().split(",");
				for (String str:strs)
				{
					// Empty pieces are skipped and each kept piece loses its last character, e.g.
					// "ab1,cd2" becomes [ab, cd].
					if(str.length()>0)
					{
						str=str.substring(0, str.length()-1);
						valueList.add(str);
					}
				}
				return valueList;
			}
		} catch (SQLException e) 
		{
			e.printStackTrace();
		}
		return valueList;
	}
}
