package com.dorranix.dao;

import com.dorranix.pojo.ThreadInfo;

import java.util.List;

/**
 * Stores ThreadInfo records addressed by url together with thread_id; getThread looks one up by
 * url alone (DownloadTask passes the file's url).
 */
public interface ThreadDAO {
	public void insertThread(ThreadInfo info);
	public void deleteThread(String url,int thread_id);
	public void updateThread(String url,int thread_id,int finished);
	public List<ThreadInfo> getThreads(String url);
	public boolean isExists(String url,int thread_id);
	public List<ThreadInfo> getThreadList();
	public ThreadInfo getThread(String cur_file_Name);
}
