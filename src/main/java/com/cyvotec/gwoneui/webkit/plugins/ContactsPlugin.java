/*
 * Handles the page's request to save a contact by opening ContactSaveDialog with the tapped number
 * and contact info taken from the first two arguments. No success reply is sent, and unknown
 * actions get an error.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import com.cyvotec.gwoneui.dialog.ContactSaveDialog;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import org.json.JSONArray;

public class ContactsPlugin extends Plugin {

    public ContactsPlugin(WebPluginBridge bridge) {
        super(bridge);
    }

    @Override
    public void execute(String groupName, String action, JSONArray args, NACallbackContext callback) {

        if ("requestSaveContacts".equals(action)) {
            try {
                LogKt.writeLog(31, "requestSaveContacts()");

                String clickNumber = args.getString(0);
                String contactInfo = args.getString(1);
                LogKt.writeLog(31, "clickNumber = " + clickNumber + ", contactInfo = " + contactInfo);


                new ContactSaveDialog(bridge.activity, clickNumber, contactInfo);
            } catch (Exception e) {
                // A failure reading either argument is printed and logged, with no reply to the
                // page.
                e.printStackTrace();
                LogKt.writeLog(31, e.toString());
            }
        } else {
            callback.error("not found method");
        }
    }
}
