/*
 * Performs a two-way contact sync between the local contact store and the address server for one
 * account. sync() first pushes local changes: rows without a sync1 id are created on the server
 * under a fresh UUID vcardID, and dirty rows are updated or deleted there. It then lists the
 * server's address book and matches each entry by vcardID against the local rows keyed by sync1.
 * From that it decides the local creates, updates and deletes, and it reconciles group entries
 * last. Start and end broadcasts and a status flag in SyncPreferences bracket the run so other
 * components can tell a sync is in progress.
 */
package com.cyvotec.gwoneui.caldav.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.cyvotec.gwoneui.api.sync.APIHelper;
import com.cyvotec.gwoneui.api.sync.SyncPreferences;
import com.cyvotec.gwoneui.api.sync.UnauthorizedException;
import com.cyvotec.gwoneui.contact.dao.ContactDaoImpl;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.push.PushNotifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncer {
	private Context context;
	// 계정을 담고 있는 계정매니저 
	private AccountManager accountManager;	
	
	// 서버와 통신하기 위한 서버클라이언트
	private APIHelper serverClient;
	// 로컬과 데이터를 주고받기 위한 로컬스토어
	private ContactDaoImpl contactStore;

	private Account account;
	
	/**
	 * Reads protocol, url and port from the account's user data to get the APIHelper; contactStore
	 * is only bound to the account later, in sync().
	 */
	public ContactSyncer(Context context, AccountManager accountManger, Account account) {
		this.contactStore = ContactDaoImpl.getInstance();
		
		this.context = context;
		this.accountManager = accountManger;
		this.account = account;		
		
		serverClient = APIHelper.getInstance(accountManger.getUserData(account, "protocol"),
				accountManger.getUserData(account, "url"),
				accountManger.getUserData(account, "port"));		
		
	}
	
	/**
	 * Receives the server entries whose vcardID matched no local sync1 and inserts each into the
	 * local store in array order.
	 */
	private void createContactOnLocal(JSONArray jcreateArray) throws OperationApplicationException, RemoteException, JSONException {
		Log.d("CONTACT_SYNC", "createContactOnLocal beginning");
    	for (int i = 0; i < jcreateArray.length(); i++) {
    		JSONObject jContact = jcreateArray.getJSONObject(i);
			jContact.put("_id", -1);//한번도 생성된 적이 없기때문에 로컬이던 서버던 _id는 -1로 풋하겠음.
			contactStore.insertContact(jContact);

    	}
    	Log.d("CONTACT_SYNC", "createContactOnLocal destroyed");
    	
    } 
	
    /**
     * For each local row without sync1, reloads its full data by _id, gives it a new random UUID
     * as vcardID, sends it with editAddress, then stores that id as sync1 through markSynced. It
     * also writes sync1 back into the caller's jlocalData object; sync() relies on this to
     * register the contact in hashLocalArray, so the down-sync does not add it locally a second
     * time.
     */
    private void createContactOnServer(JSONArray jcreateArray) throws IOException, JSONException {
    	Log.d("CONTACT_SYNC", "createContactOnServer beginning");
    	for (int i = 0; i < jcreateArray.length(); i++) {
    		JSONObject jlocalData = jcreateArray.getJSONObject(i);
    		JSONObject jContact = contactStore.getContactData(jlocalData.getLong("_id"));
            jContact.put("vcardID", UUID.randomUUID().toString());

			Log.d("CONTACT_SYNC", "create contact: " + jContact.toString());
			serverClient.editAddress(account.name, accountManager.getPassword(account), jContact);
			jContact.put("_id", jlocalData.getInt("_id"));
			jContact.put("sync1", jContact.getString("vcardID"));
			contactStore.markSynced(jContact);
			jlocalData.put("sync1", jContact.getString("vcardID"));
    	}
    	Log.d("CONTACT_SYNC", "createContactOnServer destroyed");
    }
    
    
    /**
     * Removes the local rows whose sync1 the server no longer lists; the whole local row object is
     * passed to deleteRawContact.
     */
    private void deleteContactOnLocal(JSONArray jremoveArray) throws JSONException {
    	Log.d("CONTACT_SYNC", "deleteContactOnLocal beginning");
    	
    	for (int i = 0; i < jremoveArray.length(); i++) {
    		JSONObject jlocalData = jremoveArray.getJSONObject(i);
            contactStore.deleteRawContact(jlocalData);
    	}
    	Log.d("CONTACT_SYNC", "deleteContactOnLocal destroyed");
    } 
    
    /**
     * Each server delete uses the row's sync1 as vcardID, and the local row is removed only after
     * that call returns, so a server failure leaves the row in place for the next run.
     */
    private void deleteContactOnServer(JSONArray jremoveArray) throws IOException, JSONException {
    	Log.d("CONTACT_SYNC", "deleteContactOnServer beginning");
    	
    	for (int i = 0; i < jremoveArray.length(); i++) {
    		JSONObject jlocalData = jremoveArray.getJSONObject(i);
            String vcardId = jlocalData.getString("sync1");
            serverClient.deleteAddress(account.name, accountManager.getPassword(account), vcardId);
            contactStore.deleteRawContact(jlocalData);
    	}
    	Log.d("CONTACT_SYNC", "deleteContactOnServer destroyed");
    } 
    
    /**
     * Saves every entry flagged as a group, then deletes each local group whose sync1 is not among
     * the vcardIDs in jgroupArray. The local list is read before the saves, so groups saved in
     * this call are never deletion candidates. Example: server groups A and B with local groups A
     * and C saves A and B and deletes C.
     */
    private void updateGroupContacts(JSONArray jgroupArray) throws OperationApplicationException, RemoteException, JSONException  {
    	
    	List<ContentValues> groupArray = contactStore.getGroups();
    	ArrayList<String> vcardIDList = new ArrayList<String>();
    	
    	for (int i = 0; i < jgroupArray.length(); i++) {
    		JSONObject jContact = jgroupArray.getJSONObject(i);
    		
    		boolean isGroup = jContact.isNull("group")? false: jContact.getBoolean("group");
    		String vCardID = jContact.isNull("vcardID")? null: jContact.getString("vcardID");
    		vcardIDList.add(vCardID);
			if (isGroup) {
				contactStore.saveGroup(jContact);
			} 
		}
    	for (ContentValues item : groupArray) {
    		String vcardID = item.getAsString("sync1");
    		if (!vcardIDList.contains(vcardID)) {
				contactStore.deleteGroup(vcardID);
			}
		}
    } 
    
    /**
     * Entries here are server objects that sync() already tagged with the matching local _id, so
     * updateContact can address the existing row.
     */
    private void updateContactOnLocal(JSONArray jupdateArray) throws OperationApplicationException, RemoteException, JSONException  {
    	Log.d("CONTACT_SYNC", "updateContactOnLocal beginning");
    	for (int i = 0; i < jupdateArray.length(); i++) {
    		JSONObject jContact = jupdateArray.getJSONObject(i);
			jContact.put("_id", jContact.getLong("_id"));
    		contactStore.updateContact(jContact);
		}
    	Log.d("CONTACT_SYNC", "updateContactOnLocal destroyed");
    } 
    
    /**
     * Sends the current local data of each dirty, undeleted contact under its existing sync1 as
     * vcardID, then marks the row synced with that same id.
     */
    private void updateContactOnServer(JSONArray jupdateArray) throws IOException, JSONException {
    	Log.d("CONTACT_SYNC", "updateContactOnServer beginning");
    	for (int i = 0; i < jupdateArray.length(); i++) {
    		//client data    		
    		JSONObject jlocalData = jupdateArray.getJSONObject(i);
    		JSONObject jContact = contactStore.getContactData(jlocalData.getLong("_id"));
            jContact.put("vcardID", jlocalData.getString("sync1"));
			serverClient.editAddress(account.name, accountManager.getPassword(account), jContact);
			jContact.put("_id", jlocalData.getInt("_id"));
			jContact.put("sync1", jContact.getString("vcardID"));
			contactStore.markSynced(jContact);
    	}
    	Log.d("CONTACT_SYNC", "updateContactOnServer destroyed");
    }
    
    /** False when the run failed on something other than a refused password, so it is retried. */
    public boolean sync() {
		boolean synced = true;
		// The true flag set here is cleared after the try block, whatever branch ran; the end
		// broadcast is sent on success and on general failure.
		context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CARDDAV_START_SYNC"));
		SyncPreferences.getInstance(context).putBoolean("syncServerCarddavSyncStatus", true);
        long start = System.currentTimeMillis();
		
		String accountName = account.name;
		String accountPass = accountManager.getPassword(account);
		
		// 서버로 업동기화를 위한 JSONArray 생성
		JSONArray jaddLocalArray = new JSONArray();
		JSONArray jupdateLocalArray = new JSONArray();
    	JSONArray jremoveLocalArray = new JSONArray();
    	// 로컬로 다운동기화를 위한 JSONArray 생성
		JSONArray jaddServerArray = new JSONArray();
		JSONArray jupdateServerArray = new JSONArray();
    	JSONArray jremoveServerArray = new JSONArray();

		JSONArray jgroupArray = new JSONArray();
		
		// Local rows that already have a server id, keyed by sync1; used to match server entries
		// for update and to find rows the server no longer lists.
		HashMap<String, JSONObject> hashLocalArray = new HashMap<String, JSONObject>();
		// vcardIDs of the non-group server entries; any hashLocalArray key missing from it is
		// removed locally.
		ArrayList<String> hashServerArray = new ArrayList<String>();

        // Binds the store to this context and account before any read below.
        contactStore.init(context, account);

		try {
			String adbID = "0";
			// The adbID returned here is what listAddresses needs later; if this call fails, the
			// run ends before any change is made locally or on the server.
			JSONObject jadbIDObj = serverClient.addAddress(accountName, accountPass);
			adbID = jadbIDObj.getString("adbID");
			Log.d("CONTACT_SYNC", "adbID = " + jadbIDObj.toString());
			
			// 로컬스토어에서부터 연락처 가져오기
			JSONArray jlocalContactArray = contactStore.getRawContacts(account);
			Log.d("CONTACT_SYNC", "jlocalContactArray : " + jlocalContactArray.toString());

			//로컬스토어로부터 가져온 연락처의 ADD, UPDATE, REMOVE를 분석
			//UP SYNCHRONIZATION
            Log.d("CONTACT_SYNC", "UPSYNC BEGINNING");
			for (int i = 0; i < jlocalContactArray.length(); i++) {
	    		JSONObject jlocalObj = jlocalContactArray.getJSONObject(i);
	    		// A row without sync1 has never reached the server: it is queued for creation
	    		// unless it is already marked deleted, in which case it is ignored.
	    		if (jlocalObj.isNull("sync1")) {
					if (!jlocalObj.getBoolean("deleted")) //로컬에서도 없고 서버에서도 삭제된 경우는 스킵
                        jaddLocalArray.put(jlocalObj);
	    		}
	    		else {
		    		String sync1 = jlocalObj.getString("sync1");
		    		hashLocalArray.put(sync1, jlocalObj);
					// Rows whose sync1 starts with "ORG" are never pushed up; they are only
					// refreshed from the server below, by timestamp.
					if (!sync1.startsWith("ORG")) {
						// Only dirty rows are sent: dirty and deleted goes to server removal,
						// dirty alone goes to server update.
						if (jlocalObj.getBoolean("dirty")) {
							if (jlocalObj.getBoolean("deleted")) {
								jremoveLocalArray.put(jlocalObj);
							}
							else {
								jupdateLocalArray.put(jlocalObj);
							}
						}
					}
				}
			}
			
			Log.d("CONTACT_SYNC", "    createServerLists: " + jaddLocalArray.toString());
			Log.d("CONTACT_SYNC", "    updateServerLists: " + jupdateLocalArray.toString());
			Log.d("CONTACT_SYNC", "    removeServerLists: " + jremoveLocalArray.toString());
			// 1. ADD 된 연락처 서버에 처리
			createContactOnServer(jaddLocalArray);
			// the server lists them under their new vcardID: they are known here now
			for (int i = 0; i < jaddLocalArray.length(); i++) {
				hashLocalArray.put(jaddLocalArray.getJSONObject(i).getString("sync1"), jaddLocalArray.getJSONObject(i));
			}
			// 2. UPDATE 수정된 연락처 서버에 처리
            updateContactOnServer(jupdateLocalArray);
			// 3. REMOVE 된 연락처 서버에 처리
            deleteContactOnServer(jremoveLocalArray);
            Log.d("CONTACT_SYNC", "UPSYNC DESTROYED");

            //DOWN SYNCHRONIZATION
            Log.d("CONTACT_SYNC", "DOWNSYNC BEGINNING");
			// Listed after all up-sync calls, so the server view already includes this run's
			// creates, updates and deletes.
			JSONArray jserverContactArray = serverClient.listAddresses(accountName, accountPass, adbID);
			Log.d("CONTACT_SYNC", "length = " + jserverContactArray.length() + " , jserverContactArray = " + jserverContactArray.toString());
			for (int i = 0; i < jserverContactArray.length(); i++) {
	    		
	    		JSONObject jserverObj = jserverContactArray.getJSONObject(i);
	    		String sync1 = jserverObj.getString("vcardID");
	    		// Group entries skip contact matching and are handled together by
	    		// updateGroupContacts at the end.
	    		boolean group = jserverObj.isNull("group")? false: jserverObj.getBoolean("group");
	    		if (group) {//그룹연락처
                    jgroupArray.put(jserverObj);
                }
	    		else{//단일연락처
		    		hashServerArray.add(sync1);
		    		if (hashLocalArray.containsKey(sync1)) {//로컬DB에 해당 연락처가 이미 있다면
                        // For ORG entries the server copy wins only when its updatedAt is greater
                        // than the local sync2, a missing value counting as 0. Example: updatedAt
                        // 200 and sync2 150 gives an update; equal values give none. Every other
                        // matched entry is always updated from the server.
                        if (sync1.startsWith("ORG")) { 
                            // UPDATE 비교
                            long serverUpdatedAt = jserverObj.isNull("updatedAt") ? Long.parseLong("0") :
                                    Long.parseLong(jserverObj.getString("updatedAt"));
                            long localSyncAt = hashLocalArray.get(sync1).isNull("sync2") ? Long.parseLong("0") :
                                    Long.parseLong(hashLocalArray.get(sync1).getString("sync2"));
                            if (serverUpdatedAt > localSyncAt) {//go Update
                                // The server object takes the local _id so updateContactOnLocal
                                // writes to the existing row.
                                jserverObj.put("_id", hashLocalArray.get(sync1).getLong("_id"));
                                jupdateServerArray.put(jserverObj);
                            }
                        }
                        else{//go Update
                            jserverObj.put("_id", hashLocalArray.get(sync1).getLong("_id"));
                            jupdateServerArray.put(jserverObj);
                        }
                    } else {//서버생성된 연락처 로컬에 ADD
                        jaddServerArray.put(jserverObj);
                    }
                }
	    	}
	    	
	    	//로컬DB에 있는 연락처가 서버에 REMOVE되었다면, 로컬에 REMOVE
	    	Iterator<String> iter = hashLocalArray.keySet().iterator();
	    	// Example: local keys A, B and C with server contacts A and B puts the row for C in
	    	// the local removal list.
	    	while (iter.hasNext()) {
	    		String key = iter.next();
	    		if (!hashServerArray.contains(key)) {
	    			jremoveServerArray.put(hashLocalArray.get(key));
				}
	    	}
	    	
			Log.d("CONTACT_SYNC", "    createLocalLists: " + jaddServerArray.toString());
			Log.d("CONTACT_SYNC", "    updateLocalLists: " + jupdateServerArray.toString());
			Log.d("CONTACT_SYNC", "    removeLocalLists: " + jremoveServerArray.toString());
			// 1. ADD 를 LOCAL와 모든 LISTS 처리
			createContactOnLocal(jaddServerArray);
			// 2. UPDATE 를 LOCAL와 모든 LISTS 처리
			updateContactOnLocal(jupdateServerArray);
			// 3. REMOVE 를 LOCAL와 모든 LISTS 처리
			deleteContactOnLocal(jremoveServerArray);

			updateGroupContacts(jgroupArray);

			Log.d("CONTACT_SYNC", "DOWNSYNC DESTROYED");
			context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC"));
		} catch (UnauthorizedException e) { // 연락처 서버를 사용할 권한이 없을경우.
			LogKt.writeLog(31, e.toString());
			context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR"));
			PushNotifier.getInstance(context).notifySyncError();
		} catch (Exception e) {
			LogKt.writeLog(31, e.toString());
			e.printStackTrace();
			synced = false;
			context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC"));
		}
		// Reached after every branch above, because both catches handle their exception and
		// execution continues here.
		SyncPreferences.getInstance(context).putBoolean("syncServerCarddavSyncStatus", false);
        long end = System.currentTimeMillis();
        // calTime is the run's duration in milliseconds and is used only for the two log lines
        // below.
        long calTime = end-start;
        float min = calTime/1000.0F;
        float time = min/60;
        Log.d("CONTACT_SYNC", "@@@ <<<<<<<<<<< during Time : " + (int) time+":"+(int) (min-60));

        Calendar mc = Calendar.getInstance();

        mc.setTimeInMillis(calTime);
        Log.d("CONTACT_SYNC", "@@@ <<<<<<<<<<< Contact Sync during Time : " + mc.get(Calendar.MINUTE) + "분 " + mc.get(Calendar.SECOND) +"." +  mc.get(Calendar.MILLISECOND) + "초");
		return synced;
	}
}
