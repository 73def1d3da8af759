package com.cyvotec.gwoneui.contact.dao;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Base of the contacts DAO. Every Uri it hands out is scoped to one account and marked as coming
 * from the sync adapter, so deletes remove rows for good and writes leave DIRTY unset.
 */
public abstract class ContactDaoBase {

    public enum OperationType { INSERT, UPDATE, DELETE }

    /** Data.SYNC1 ("data_sync1"), named apart from RawContacts.SYNC1. */
    protected static final String DATA_SYNC1 = ContactsContract.Data.SYNC1;

    protected Uri accountUri(Uri uri, Account account) {
        return syncAdapterUri(uri, account);
    }

    protected Uri syncAdapterUri(Uri uri, Account account) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();
    }

    protected ContentProviderOperation.Builder newOperation(Uri uri, OperationType type) {
        switch (type) {
            case UPDATE:
                return ContentProviderOperation.newUpdate(uri);
            case DELETE:
                return ContentProviderOperation.newDelete(uri);
            default:
                return ContentProviderOperation.newInsert(uri);
        }
    }
}
