/*
 * Builds and shows a dialog titled with a phone number that offers three actions: call, SMS, or
 * save a contact described by a JSON string. A static reference ensures a new instance dismisses
 * the previous dialog if it is still showing. handleChoice dismisses the dialog and acts on the
 * chosen row. For saving, it parses the JSON into a ContactCard of LabeledValue phones and emails,
 * then turns the card into contact data rows. Those rows go to the system contact editor through
 * an ACTION_INSERT intent, so the user still confirms the save there.
 */
package com.cyvotec.gwoneui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.helper.PermissionsKt;
import com.cyvotec.gwoneui.datastore.NADataStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactSaveDialog extends ThemedAlertBuilder
{
    /**
     * Static, so it is shared across instances; it holds the last dialog this class showed.
     */
    private static AlertDialog activeDialog = null;

    Activity activity;
    int checkedItem = 0;

    public ContactSaveDialog(Context context, String phoneNumber, String mvrContact) {
        super(context);

        LogKt.writeLog(31, "UISelectCellPhoneJavascriptActionDlg()");

        // A failed dismiss is logged rather than thrown, and finally always clears the reference.
        if(activeDialog != null && activeDialog.isShowing()) {
            try {
                activeDialog.dismiss();
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
            } finally {
                activeDialog = null;
            }
        }

        // The context must be an Activity; the cast throws otherwise.
        this.activity = (Activity) context;
        NADataStore.setLocale(activity.getBaseContext());

        // When the helper returns false, construction stops with no dialog shown.
        if (!PermissionsKt.requestCallPermission(activity)) {
            return;
        }

        // Row order fixes the indices handleChoice switches on: 0 call, 1 SMS, 2 save contact.
        String[] value = {activity.getString(R.string.user_info_action_call_hand_phone), activity.getString(R.string.user_info_action_send_sms), activity.getString(R.string.user_info_action_save_call_number)};

        setTitle(phoneNumber);
        setIcon(R.drawable.pop_confirm);
        setSingleChoiceItems(value, checkedItem, (dialog, which) -> {
            handleChoice(phoneNumber, mvrContact, dialog, which);
        });

        setNegativeButton(activity.getString(R.string.Close), (dialog, which) -> dialog.dismiss());

        activeDialog = create();
        activeDialog.show();
    }

    /**
     * The dialog is closed before anything else. A null or empty number blocks all three actions,
     * including saving the contact, and only shows a toast.
     */
    public void handleChoice(String phoneNumber, String mvrContact, DialogInterface dialog, int which) {
        dialog.dismiss();

        String phoneNumberCE = phoneNumber;
        if (phoneNumberCE == null || phoneNumberCE.equals("")){
            Toast.makeText(activity, activity.getString(R.string.user_info_toast_no_number), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (which){
            case 0:
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumberCE));
                activity.startActivity(intent);
                break;
            case 1:
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phoneNumberCE));
                activity.startActivity(smsIntent);
                break;
            case 2:
                // The contact stays null, so nothing is launched, if the JSON is empty or parsing
                // fails.
                ContactCard contact = null;
                if (mvrContact == null || mvrContact.equals("")){
                    return;
                }
                try {
                    contact = new ContactCard();

                    // JSONObject.isNull is true for a missing key as well as a JSON null, so
                    // absent fields become "" rather than throwing.
                    JSONObject jsonObject = new JSONObject(mvrContact);

                    contact.name = jsonObject.isNull("name") ? "" : jsonObject.getString("name");
                    contact.company = jsonObject.isNull("cmpName") ? "" : jsonObject.getString("cmpName");
                    contact.department = jsonObject.isNull("deptName") ? "" : jsonObject.getString("deptName");
                    contact.position = jsonObject.isNull("positionName") ? "" : jsonObject.getString("positionName");

                    // A present key whose value is not an array throws here, and the catch below
                    // drops the whole contact.
                    JSONArray emailList = jsonObject.isNull("emailList") ? null : jsonObject.getJSONArray("emailList");
                    JSONArray phoneList = jsonObject.isNull("phoneNumberList") ? null : jsonObject.getJSONArray("phoneNumberList");

                    if (emailList != null) {
                        for(int i=0; i<emailList.length(); i++)
                        {
                            JSONObject row = emailList.getJSONObject(i);
                            // Argument order is data, then label, then type, matching the
                            // LabeledValue constructor.
                            contact.emails.add(new LabeledValue(row.isNull("data") ? "" : row.getString("data"), row.isNull("labelName") ? "" : row.getString("labelName"), row.isNull("type") ? "" : row.getString("type")));
                        }
                    }

                    if (phoneList != null) {
                        for(int i=0; i<phoneList.length(); i++)
                        {
                            JSONObject row = phoneList.getJSONObject(i);
                            contact.phones.add(new LabeledValue(row.isNull("data") ? "" : row.getString("data"), row.isNull("labelName") ? "" : row.getString("labelName"), row.isNull("type") ? "" : row.getString("type")));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    contact = null;
                }

                if (contact != null)
                {
                    ArrayList<ContentValues> list = new ArrayList<>();
                    // Opens the contacts app's insert screen prefilled with the extras below;
                    // nothing is written until the user saves there.
                    Intent insertIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

                    // The name extra is only added when non-empty.
                    if (!contact.name.equals("")) {
                        insertIntent.putExtra(ContactsContract.Intents.Insert.NAME, contact.name);
                    }

                    for (int i = 0; i < contact.phones.size(); i++)
                    {
                        LabeledValue phone = contact.phones.get(i);

                        ContentValues vals = new ContentValues();
                        vals.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        vals.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.data);

                        // Tabs are stripped before matching, and matching is case-sensitive. For
                        // example, "\tCELL" becomes "CELL" and maps to TYPE_MOBILE, while "cell"
                        // falls through to the default.
                        String phoneType = phone.type.replaceAll("\t", "");
                        int type;

                        switch (phoneType) {
                            case "CELL":
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                                break;
                            case "WORK":
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                                break;
                            case "HOME":
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                                break;
                            case "OTHER":
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                                break;
                            case "PAGER":
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
                                break;
                            case "FAX":
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                                break;
                            case "IPHONE":
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                                break;
                            case "MAIN":
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                                break;
                            case "USER":
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
                                break;
                            // Unknown and empty types fall back to TYPE_WORK.
                            default:
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                        }

                        // The custom label is stored only for the "USER" type, since the contacts
                        // provider reads LABEL only alongside TYPE_CUSTOM.
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            vals.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.label);
                        }
                        vals.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
                        list.add(vals);
                    }

                    for (int i = 0; i < contact.emails.size(); i++)
                    {
                        LabeledValue email = contact.emails.get(i);

                        ContentValues vals = new ContentValues();
                        vals.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                        vals.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.data);

                        int type;

                        // Tab stripping and case-sensitive matching work the same way as for
                        // phones; any other value, such as "MOBILE", becomes TYPE_WORK.
                        String emailType = email.type.replaceAll("\t", "");

                        switch (emailType) {
                            case "WORK":
                                type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                                break;
                            case "HOME":
                                type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                                break;
                            case "OTHER":
                                type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                                break;
                            case "USER":
                                type = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
                                break;
                            default:
                                type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                        }

                        if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                            vals.put(ContactsContract.CommonDataKinds.Email.LABEL, email.label);
                        }
                        vals.put(ContactsContract.CommonDataKinds.Email.TYPE, type);
                        list.add(vals);
                    }

                    // An organization row is added only when at least one of title, company or
                    // department is non-empty, and each column is filled only if its value is
                    // non-empty.
                    if (!contact.position.equals("") || !contact.company.equals("") || !contact.department.equals(""))
                    {
                        ContentValues vals = new ContentValues();

                        vals.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

                        if (!contact.position.equals("")) {
                            vals.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.position);
                        }

                        if (!contact.company.equals("")) {
                            vals.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company);
                        }

                        if (!contact.department.equals("")) {
                            vals.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contact.department);
                        }

                        list.add(vals);
                    }

                    // Each ContentValues in the list is one data row identified by its MIMETYPE,
                    // in this order: phones, then emails, then the organization.
                    insertIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, list);

                    activity.startActivity(insertIntent);
                }
                break;
        }

    }

    /**
     * Holds one phone or email entry: data is the number or address, label is the custom label
     * text, and type is the raw type string matched above.
     */
    static class LabeledValue {
        String data;
        String label;
        String type;

        public LabeledValue(String data, String label, String type)
        {
            this.data = data;
            this.label = label;
            this.type = type;
        }
    }

    /**
     * The parser fills each string field with either the JSON value or "", never null, which lets
     * the equals("") checks run safely; both lists start empty.
     */
    static class ContactCard {
        String name;
        String position;
        ArrayList<LabeledValue> emails = new ArrayList<>();
        ArrayList<LabeledValue> phones = new ArrayList<>();
        String company;
        String department;
    }
}
