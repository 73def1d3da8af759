package com.cyvotec.gwoneui.naondavsync.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cyvotec.gwoneui.helper.LogKt;

/**
 * <pre>
 *
 * 해당 서비스는 안드로이드 시스템의 설정 중 계정 및 동기화 부분의 특정 계정 인식 부분에서 사용됨.
 * 
 * 해당 서비스는 실제 별도의 작업을 수행하지 않으며, 다만 서비스가 실행되는 시점에서 
 * 생성을 시도하며, 
 * 별다른 오류가 나지 않아야 하며, 또한 onBind  시에 인증 객체를 넘겨 줘야 함.
 * 
 * </pre> 
 */
public class GenericAccountService extends Service { 
	
	/**
	 * Set only in onCreate, which Android runs before onBind. onBind relies on that order.
	 */
	private Authenticator authenticator = null; 
	
	@Override
	public void onCreate() {
		LogKt.writeLog(31, "Service created");
		// The authenticator is an inner class, so it keeps a reference to this service and uses it
		// as its context.
		authenticator = new GenericAccountService.Authenticator(this);
	}
	
	@Override
	public void onDestroy() {
		LogKt.writeLog(31, "Service destroyed");
	}
	
	/**
	 * 별다른 문제가 없다면, Bind 될 때 해당 객체를 반환한다고 함.
	 * 안드로이드 운영체제에서  서비스를 Bind  할 때 호출된다고 함.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
	
	/**
	 *   안드로이드 운영체제의 설정에서 활용되는 부분으로, 실제 별다른 코드 없이 Dummy 로 바로 생성해 둔다고 함.
	 */
	public class Authenticator extends AbstractAccountAuthenticator { 
		
		public Authenticator(Context context) {
			super(context);
		}
		
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) { 
			return null;
		} 
		
		/**
		 * @see android.accounts.AbstractAccountAuthenticator#confirmCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, android.os.Bundle)
		 */
		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}
		
		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			return null;
		}
		
		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}
		
		@Override
		public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
			// Removal permission comes from the base class, and its result is returned as is,
			// including when it is null.
			Bundle result = super.getAccountRemovalAllowed(response, account);

			if (result != null) {
				if (result.containsKey(AccountManager.KEY_BOOLEAN_RESULT)
						&& !result.containsKey(AccountManager.KEY_INTENT)) {
					final boolean removalAllowed = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
				}
			}

			return result;
		}
		
	}
}
