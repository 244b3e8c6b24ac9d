/*
 * Sends a text message through SmsManager and reports the radio's sent and delivery results as
 * toasts. The constructor prepares one receiver for each result. The first sendSMS call registers
 * both under the SENT and DELIVERED actions, and unregisterReceiver removes them so that a later
 * send registers them again.
 */
package com.jaldetec.customers.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SmsSender {
	
	/**
	 * Broadcast actions for the PendingIntents; both use request code 0 and flags 0, so every send
	 * gets the same two PendingIntents back from the system.
	 */
	String SENT = "SMS_SENT";
	String DELIVERED = "SMS_DELIVERED";
	
	/**
	 * Set by each sendSMS call and used by both receivers for their toasts, so results appear
	 * against the most recently passed context.
	 */
	Context context;
	private boolean registered;
	
    BroadcastReceiver receiver;
    BroadcastReceiver deliveredReceiver;

	public SmsSender(){
		receiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context c, Intent arg1) {
                // Result codes not listed here produce no toast.
                switch (this.getResultCode()){
                	case Activity.RESULT_OK:
                		Toast.makeText(context, "Pesan telah dikirim", Toast.LENGTH_SHORT).show();
                		break;
                	case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                		Toast.makeText(context, "GAGAL: Kegagalan tidak diketahui", Toast.LENGTH_LONG).show();
                		break;
                	case SmsManager.RESULT_ERROR_NO_SERVICE:
                		Toast.makeText(context, "GAGAL: Tidak ada layanan", Toast.LENGTH_LONG).show();
                		break;
                	case SmsManager.RESULT_ERROR_NULL_PDU:
                		Toast.makeText(context, "GAGAL: Pesan kosong", Toast.LENGTH_LONG).show();
                		break;
                	case SmsManager.RESULT_ERROR_RADIO_OFF:
                		Toast.makeText(context, "GAGAL: Sinyal mati", Toast.LENGTH_LONG).show();
                		break;
                }
			}
			
			
		};
		  
		deliveredReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context c, Intent arg1) {
				switch (this.getResultCode()){
		        	case Activity.RESULT_OK:
		                Toast.makeText(context, "BERHASIL: Pesan tersampaikan", Toast.LENGTH_SHORT).show();
		                break;
		            case Activity.RESULT_CANCELED:
		                Toast.makeText(context, "GAGAL: Pesan tidak tersampaikan", Toast.LENGTH_LONG).show();
		                break;                        
		        }
				
			}
			
			
		};
	}
    
    /**
     * Registers the receivers on c only the first time, so unregisterReceiver must later be given
     * that same context. A RuntimeException from sendTextMessage, such as the
     * IllegalArgumentException for an empty number or message, is reported as
     * RESULT_ERROR_GENERIC_FAILURE.
     */
    public int sendSMS(Context c, String nomor, String message)
    {    
    	context = c;
    	PendingIntent sentPI, deliveredPI;                      
        sentPI = PendingIntent.getBroadcast(c, 0, new Intent(SENT), 0);
        deliveredPI = PendingIntent.getBroadcast(c, 0, new Intent(DELIVERED), 0);
        
        if (!registered) {
            //---when the SMS has been sent---
            c.registerReceiver(receiver, new IntentFilter(SENT));

            //---when the SMS has been delivered---
            c.registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
            registered = true;
        }

        // The radio's sent and delivered results arrive later, as toasts; the return value only
        // tells whether the message was handed over.
        SmsManager sms = SmsManager.getDefault();
        try {
            sms.sendTextMessage(nomor, null, message, sentPI, deliveredPI);
        } catch (RuntimeException e) {
            return SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        }
        return Activity.RESULT_OK;
    } 
    
    /**
     * Returns at once when nothing is registered, so repeated calls do nothing; otherwise both
     * receivers are unregistered from c.
     */
    public void unregisterReceiver(Context c){
    	if (!registered) {
    		return;
    	}
    	c.unregisterReceiver(receiver);          
        c.unregisterReceiver(deliveredReceiver);
        registered = false;
    }

}
