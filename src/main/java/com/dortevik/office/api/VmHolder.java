/*
 * Holds one shared cache of voicemail messages and the paging state used to fetch them from
 * OomaOfficeAPI. updateVoiceMails resets paging and fetches the first page. loadNextVoicemails
 * fetches the next page until an empty page marks the end. Callers pass each result to
 * updateVoicemailsWith, which replaces or extends the cache.
 */
package com.dortevik.office.api;

import com.dortevik.office.models.voicemail.Message;
import com.dortevik.office.models.voicemail.Messages;

import java.util.ArrayList;
import java.util.List;

public class VmHolder {
	private OomaOfficeAPI mApi = null;
	private static VmHolder mInstance = null;
	
	private List<Message> mCurrentList = null; 
	/**
	 * Index of the last page fetched; it is reset to 0 by updateVoiceMails.
	 */
	private int mPage = 0;
	private boolean mFullLoaded = false;

	private VmHolder() {
		mApi = OomaOfficeAPI.getInstance();
		mCurrentList = new ArrayList<Message>();
	}

	public static VmHolder getInstance() {
		if (mInstance == null) {
			mInstance = new VmHolder();
		}
		return mInstance;
	}

	private boolean isFullLoaded() {
		return mFullLoaded;
	}

	private void setFullLoaded(boolean fullLoaded) {
		this.mFullLoaded = fullLoaded;
	}

	private int getPage() {
		return mPage;
	}

	private void setPage(int nextPage) {
		this.mPage = nextPage;
	}

	public List<Message> updateVoiceMails() throws Exception {
		Messages msgs = mApi.getVoicemails(0);
		setFullLoaded(false);
		setPage(0);
		return msgs != null ? msgs.getMessages() : null;
	}

	public List<Message> loadNextVoicemails() throws Exception {
		List<Message> listToLoad = null;
		// Only ask for another page while the server still has more messages
		if (!isFullLoaded()) {
			int nextPage = getPage() + 1;
			// 10 messages per page
			int startIndex = nextPage * 10;

			Messages msgs = mApi.getVoicemails(startIndex);
			if (msgs == null) {
				return null;
			}
			listToLoad = msgs.getMessages();
			if (listToLoad != null) {
				// An empty page marks the end, so later calls return null without a request. The
				// page only advances when a list came back.
				setFullLoaded(listToLoad.size() == 0);
				setPage(nextPage);
			}
		} 
		return listToLoad;
	}
	
	public void updateVoicemailsWith(List<Message> list, boolean next) {
		if (list != null) {
			if (!next) {
				mCurrentList.clear();
			}
			for (Message v : list) {
				mCurrentList.add(v);
			}
		}
	}
	
	public List<Message> getCachedMessages() {
		return mCurrentList;
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public void release() {
		// Drops the shared instance, so the next getInstance builds a new one with an empty cache
		// and page 0.
		mInstance = null;
	}

}
