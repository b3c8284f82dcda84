/*
 * Runs one in-app purchase in an activity built on the NIAP payment base class, from product
 * lookup to server confirmation and analytics. onCreate either retries an unconfirmed payment
 * sequence stored in CometPreferences or reads the launch extras and calls pay. pay asks the store
 * for product info, onReceivedProductInfos takes the price and calls getOrder, and getOrder
 * fetches an order id from the pay host and calls requestPayment. onPaymentCompleted saves the
 * sequence and calls submit, which verifies it and hands off to submit2 for tracking, clearing the
 * stored sequence and closing. Failures go through showFails and PayCancelled, which read the
 * shared model mark and finish the activity.
 */
package com.soldevel.passport.model;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import it.partytrack.sdk.Track;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most work after a store callback runs on new worker threads, so shared values travel through the
 * fields, the passport model and CometOptions.appActivity rather than through return values.
 */
public class KoreaNHNIapHelper extends NIAPActivity{
	
	static final String TAG = "KoreaNHNIapHelper";
	/**
	 * Set only from the launch extras; the retry path in onCreate leaves this and m_svrId null.
	 */
	public String m_mark;
	public String m_svrId;
	/**
	 * Read by onReceivedProductInfos and submit after their callbacks arrive, so it must be set
	 * before pay or submit is called.
	 */
	public String m_productId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every worker thread and helper below reaches the activity through
		// CometOptions.appActivity, so this assignment has to come before pay or submit starts
		// them.
		CometOptions.appActivity=this;
		CometOptions.InviteActivity=this;
		
		setContentView(this.getIdentifier("activity_txwy_passport_fbdialog", "layout"));
		
		// Index 0 is passed as the first initialize argument in both branches, index 1 only for
		// the listed test users and index 2 for everyone else, so the array needs at least three
		// entries.
		String [] NHN = GameInfo.getKoreaNHNAppid(PassportHelper.model(this).m_appid);
		// test accounts initialize with the test key
		if (PassportHelper.model(this).m_uname.equals("testuser1")||PassportHelper.model(this).m_uname.equals("testuser2")||PassportHelper.model(this).m_uname.equals("testuser3")||PassportHelper.model(this).m_uname.equals("testuser4")
				||PassportHelper.model(this).m_uname.equals("testuser5")||PassportHelper.model(this).m_uname.equals("testuser6")||PassportHelper.model(this).m_uname.equals("testuser7")){
			Log.e("KoreaNHNIapHelper", "NHN id test:"+NHN[0]);
            initialize(NHN[0],NHN[1]);
		}else{
			initialize(NHN[0],NHN[2]);	
			Log.e("KoreaNHNIapHelper", "NHN id res:"+NHN[0]);
		}
		
		// A non-empty stored sequence means an earlier payment was never confirmed. This path
		// retries that confirmation and skips reading the intent extras, so m_svrId and m_mark
		// stay unset; m_productId is the one saved with the sequence.
		String seqid = CometPreferences.getPayforNHN();
		// Assumes getPayforNHN returns a non-null string; any non-empty value selects the retry
		// path.
		if (seqid.length()>0)
		{
			m_productId = CometPreferences.getPayforNHNProduct();
			runOnUiThread(new Runnable() { 
				public void run() { 
					NotifyWnd.show(getString(getIdentifier("ERROR_PAY_RETRY", "string")));
				}
			});		
			
			// Runs the same verification as after a fresh payment, so a successful retry still
			// ends in submit2, trackers and finish.
			submit(seqid);
			
		}else{
			Intent intent = getIntent();
            // The extras svrId, mark and productID are expected from the launching intent; mark is
            // also copied into the model because PayCancelled and txwyDidPay read it from there.
            Bundle bundle = intent.getExtras();

            m_svrId = bundle.getString("svrId"); 
            m_mark = bundle.getString("mark");  
            m_productId = bundle.getString("productID");  
            PassportHelper.model(this).m_mark=m_mark;
            
            pay(m_svrId, m_productId, m_mark);
		}
	}
	
	/**
	 * Only the product id reaches the store query; the reply arrives in onReceivedProductInfos,
	 * which continues with the fields m_svrId, m_productId and m_mark.
	 */
	public void pay(String svrId, String productID,final String mark) {
		Log.e("KoreaNHNIapHelper", "productID:"+productID);
		
        ArrayList<String> ProductInfos  = new ArrayList<String>();
        ProductInfos.add(productID);
        requestProductInfos(ProductInfos);	
		
	}
	
	
	/**
	 * A null or empty product id fails at once with code "10" and makes no network call; otherwise
	 * the order request runs on a new thread because HttpHelper.post is a blocking network call.
	 */
	private void getOrder(final String svrId, final String productID,final String mark,final int price) {
		Log.e("KoreaNHNIapHelper", "getOrder svrId :"+svrId);
		Log.e("KoreaNHNIapHelper", "getOrder productID :"+productID);
		Log.e("KoreaNHNIapHelper", "getOrder mark :"+mark);
		Log.e("KoreaNHNIapHelper", "getOrder price :"+price);
		if (productID!=null && productID.length()!=0)
		{		

		new Thread()
		{
			public void run() {
				
				// For a price of 1100 the body starts "amount=1100&currency=&cur=7…". The passport
				// id comes from parsing the model's m_uid as an int.
				String post = String.format(java.util.Locale.CHINESE,
						"amount=%s&currency=%s&cur=7&gameId=%s&serverId=%s&passportid=%d&username=%s&paytype=74&mark=%s&level=%d",
						price+"","",
						PassportHelper.model(CometOptions.appActivity).m_appid,
						svrId,
						Integer.parseInt(PassportHelper.model(CometOptions.appActivity).m_uid),
						CometPassport.urlencode(PassportHelper.model(CometOptions.appActivity).m_uname),
						CometPassport.urlencode(mark),
						PassportHelper.model(CometOptions.appActivity).m_incoming_pay_level
				);
				String url	= String.format(java.util.Locale.CHINESE,
						"https://%s/srv/getorder.ashx",
						CometOptions.getPayHost()
				);
				Log.e("KoreaNHNIapHelper", url+"?"+post );
				JSONObject result = HttpHelper.post(url,post);
				
				String sRet="";
				String orderID="",orderID2="";
				int ret=0;
				// The status comes from "ret", otherwise from "code"; a missing or empty value
				// counts as 0, which means success, so {"ret":"3"} fails and {} succeeds.
				try {
					if (result.has("ret"))
					{
						sRet = result.get("ret").toString();
					}					
					else if (result.has("code"))
					{						
						sRet = result.get("code").toString();						
					}
					
					if (sRet.length()==0)
						ret =0;
					else
						ret = Integer.parseInt(sRet);
					
					if (ret!=0)
					{	
						String Msg="";
						// The message comes from "msg", or, when only "code" is present, from the
						// "Msg" key.
						if (result.has("msg"))
						{
							Msg = result.get("msg").toString();								
						}
						else if (result.has("code"))
						{
							Msg = result.get("Msg").toString();														
						}								
							
						showFails(Msg);
						PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);
						Log.e("KoreaNHNIapHelper", Msg);
						return;
					}
					
					// On success the order id is read from "Msg". orderID2 keeps the raw value for
					// requestPayment and TalkingData; orderID becomes JSON text such as
					// {"orderid":"A1"} and is only logged.
					orderID = result.get("Msg").toString();	
					orderID2 = result.get("Msg").toString();	
				
					JSONObject json = new JSONObject();
					json.put("orderid",  orderID);
					orderID = json.toString();
					
					
				}
				catch (JSONException e) {
					e.printStackTrace();
					showFails("05");
					PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);
					return;
				}		
				
				Log.d("KoreaNHNIapHelper", "Order ID :"+ orderID);
				
				Log.e("KoreaNHNIapHelper", "sdk txwyWillPay start");
				// Tells the game delegate a purchase is starting, with the store price in KRW and
				// quantity 1.
				PassportHelper.model(CometOptions.appActivity).m_passport_delegete.txwyWillPay(productID, price, "KRW", 1);
				Log.e("KoreaNHNIapHelper", "sdk txwyWillPay end");
				
				String TalkingDataAppID = GameInfo.getTalkingDataID(PassportHelper.model(CometOptions.appActivity).m_appid);
				// The charge request is recorded only when a TalkingData id is configured for this
				// app.
				if (!(TalkingDataAppID == "" || TalkingDataAppID.length() == 0)){								
					Log.e("KoreaNHNIapHelper", "ordid:"+orderID2);
					Log.e("KoreaNHNIapHelper", "Title:"+productID);
					Log.e("KoreaNHNIapHelper", "Amount:"+price);
					Log.e("KoreaNHNIapHelper", "TalkingDataAppID:"+TalkingDataAppID);
					TDGAVirtualCurrency.onChargeRequest(orderID2, productID, price, "KRW", price, "NHN play");
				}
				
    			Log.d("KoreaNHNIapHelper", "requestPayment:" );
    			Log.d("KoreaNHNIapHelper", "productID:" + productID );
    			Log.d("KoreaNHNIapHelper", "price:" + price );
    			Log.d("KoreaNHNIapHelper", "orderId2:" + orderID2  );
    			// Starts the store payment from this worker thread; the outcome arrives through
    			// onPaymentCompleted, onPaymentCanceled or onError.
    			requestPayment(productID, price, orderID2);
			}
		}.start();	
		}
		else
		{
			showFails("10");
			PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);
		}
		
	}		
	
	/**
	 * Called from submit's worker thread, so the blocking SUBMIT post below runs off the UI
	 * thread. price must be a decimal integer string, because Integer.valueOf parses it for
	 * several trackers.
	 */
	private void submit2(final String productID, final String orderid,final String price)
	{
		String post = String.format(java.util.Locale.CHINESE,
				"deviceid=%s&orderid=%s&action=SUBMIT&productid=%s&os=android&appid=%s&sdkver=%s",								
				CometPassport.urlencode(PassportHelper.model(CometOptions.appActivity).m_advertising_id),
				CometPassport.urlencode(orderid),
				CometPassport.urlencode(productID),
				PassportHelper.model(CometOptions.appActivity).m_appid,
				CometPassport.urlencode(CometPassport.SDK_Ver)
		);
		String url	= String.format(java.util.Locale.CHINESE,
				"https://%s/srv/logs.ashx",
				CometOptions.getPayHost()
		);
		Log.e("KoreaNHNIapHelper", url+"?"+post );
		// The SUBMIT log response is not checked; delivery continues whatever the server returns.
		HttpHelper.post(url,post);			
		
		// Delegate callbacks, tracker calls and finish() run on the UI thread.
		CometOptions.appActivity.runOnUiThread(new Runnable() {								
			public void run() {

				Log.e("KoreaNHNIapHelper", "sdk txwyDidPay start");
				PassportHelper.model(CometOptions.appActivity).m_passport_delegete.txwyDidPay(productID, Integer.valueOf(price), "KRW", 1,PassportHelper.model(CometOptions.appActivity).m_mark);				    		
				
				String [] partyid=GameInfo.getParty(PassportHelper.model(CometOptions.appActivity).m_appid);
				if (partyid!=null)
				{
            	  Track.payment(productID, Integer.valueOf(price), "KRW", 1);
				}
				
				
				String tyrantID=GameInfo.getTyrant(PassportHelper.model(CometOptions.appActivity).m_appid);
				if (tyrantID.length()>0)
				{
		    	  TyrantdbGameTracker.onChargeOnlySuccess(orderid, productID, Integer.valueOf(price), "KRW", Integer.valueOf(price), "");
				}
				
				
				String AFDev=GameInfo.getAFId(PassportHelper.model(CometOptions.appActivity).m_appid);
				// AppsFlyer is keyed per app; install tracking is sent first, then a "purchase"
				// event carrying the price string in KRW.
				if (AFDev.length()>0)
				{
					AppsFlyerLib.setAppsFlyerKey(AFDev);
					AppsFlyerLib.sendTracking(CometOptions.appActivity);			

					AppsFlyerLib.setCurrencyCode("KRW");
					AppsFlyerLib.sendTrackingWithEvent(CometOptions.appActivity, "purchase", price);
				}
				
				String TalkingDataAppID = GameInfo.getTalkingDataID(PassportHelper.model(CometOptions.appActivity).m_appid);
				if (!(TalkingDataAppID == "" || TalkingDataAppID.length() == 0)){							
									
			    	Log.d("KoreaNHNIapHelper", "ordid:"+orderid);
			    	Log.d("KoreaNHNIapHelper", "Title:"+productID);
			    	Log.d("KoreaNHNIapHelper", "Amount:"+price);
			    	Log.d("KoreaNHNIapHelper", "TalkingDataAppID:"+TalkingDataAppID);
			    	TDGAVirtualCurrency.onChargeSuccess(orderid);
				}
				
				GameInfo.getGoogleConversion(CometOptions.appActivity,PassportHelper.model(CometOptions.appActivity).m_appid,price);
				
				// The store is cleared only after every tracker call above has run, so an
				// exception in any of them leaves the sequence for the next onCreate to retry.
				CometPreferences.clearPayforNHN();
				
				Log.e("KoreaNHNIapHelper", "sdk txwyDidPay end");
				
				

				// The CONSUME log needs its own thread because this runnable is on the UI thread;
				// finish() below does not wait for it.
				new Thread()
				{
					public void run() {
						
						String post = String.format(java.util.Locale.CHINESE,
								"deviceid=%s&orderid=%s&action=CONSUME&productid=%s&os=android&appid=%s&sdkver=%s",								
								CometPassport.urlencode(PassportHelper.model(CometOptions.appActivity).m_advertising_id),
								CometPassport.urlencode(orderid),
								CometPassport.urlencode(productID),
								PassportHelper.model(CometOptions.appActivity).m_appid,
								CometPassport.urlencode(CometPassport.SDK_Ver)
							);
						String url	= String.format(java.util.Locale.CHINESE,
								"https://%s/srv/logs.ashx",
								CometOptions.getPayHost()
							);
						
						Log.e("KoreaNHNIapHelper", url+"?"+post );
						HttpHelper.post(url,post);
					}
				}.start();
				
				finish();
				
			}
		});
	}
	
	/**
	 * Verifies a store payment sequence with the pay host, using the app id as gid. Called both
	 * from onCreate's retry path and from onPaymentCompleted.
	 */
	private void submit(final String paymentSeq)
	{
        new Thread()
		{
			public void run() {
				String post = String.format(java.util.Locale.CHINESE,
						"paymentseq=%s&gid=%s",
						CometPassport.urlencode(paymentSeq) ,
						PassportHelper.model(CometOptions.appActivity).m_appid	   											
				);
				String url	= String.format(java.util.Locale.CHINESE,
						"https://%s/pay/naver/callback.ashx",
						CometOptions.getPayHost()
				);
				Log.e("KoreaNHNIapHelper", url+"?"+post );
				JSONObject result= HttpHelper.post(url,post);
							
				
				String sRet="",orderID="",Msg="",price="";
				
				int ret=0;
				try {
					if (result.has("ret"))
					{
						sRet = result.get("ret").toString();
					}					
					else if (result.has("code"))
					{
						sRet = result.get("code").toString();						
					}
					
					if (sRet.length()==0)
						ret =0;
					else
						ret = Integer.parseInt(sRet);
					
					if (result.has("msg"))
					{
						Msg = result.get("msg").toString();								
					}
					else if (result.has("code"))
					{
						Msg = result.get("Msg").toString();														
					}	
					Log.d("KoreaNHNIapHelper", "Payment Submit:" + Msg);
					// The same status rule applies as in getOrder: a missing or empty "ret"/"code"
					// means success.
					if (ret!=0)
					{							
						showFails(Msg);
						PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);	
					}
					else{
						// orderid and price default to "" when absent. An empty price makes
						// Integer.valueOf in submit2 throw, so a success response must carry a
						// numeric price.
						if (result.has("orderid"))
						{
							orderID = result.get("orderid").toString();								
						}		
						if (result.has("price"))
						{
							price = result.get("price").toString();	
						}	
						Log.e("KoreaNHNIapHelper", "price:"+price);
						if (result.has("mark"))
						{
							// The server's mark replaces the model's mark, and txwyDidPay and later
							// PayCancelled calls report that value.
							PassportHelper.model(CometOptions.appActivity).m_mark=result.get("mark").toString();								
							Log.e("KoreaNHNIapHelper", "mark1:"+PassportHelper.model(CometOptions.appActivity).m_mark);
						}							

						// The verify response carries no product id, so the one from the launching
						// intent, or the one saved with the sequence on retry, is used.
						submit2(m_productId,orderID,price);
					}

				}
				catch (JSONException e) {
					e.printStackTrace();
					showFails("07");
					PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);
					return;
				}
			}
		}.start();
	}
	
	public void onReceivedPaymentSeq(NIAPResult result) {
		
	}
	
	@Override
	public void onPaymentCanceled(NIAPResult  result) {
		Log.e("KoreaNHNIapHelper", "onPaymentCompleted:"+result.getResult().toString());
		PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);	
	}	
	
	@Override
	public void onPaymentCompleted(NIAPResult result ) {
		try 
        {
            // If the receipt or paymentSeq is missing, the exception is only printed: nothing is
            // saved, submit is not called and the activity stays open.
            JSONObject resultJson = new JSONObject(result.getResult());
            JSONObject receiptJson = resultJson.getJSONObject("receipt");
            String paymentSeq =    receiptJson.getString("paymentSeq");
            // The sequence and its product id are persisted before verification so that, if the
            // process dies mid-submit, the next onCreate finds them and calls submit again instead
            // of starting a new purchase. They are cleared only at the end of a successful submit2.
            CometPreferences.savePayforNHN(paymentSeq, m_productId);
            
            submit(paymentSeq);
            
         
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }		

		Log.e("KoreaNHNIapHelper", "onPaymentCompleted:"+result.getResult().toString());		

	}

	@Override
	public void onError(NIAPResult result) {
		if(result!=null)
        {
            String errorCode = "ERS999";
            String errorMsg = "알 수 없는 오류가 발생하였습니다.";
            try 
            {
                // If "code" parses but "message" does not, errorCode is reset to "ERS999" while
                // errorMsg keeps its default, giving "<default message>[ERS999]".
                JSONObject resultJson = new JSONObject(result.getResult());
                errorCode = resultJson.getString("code");
                errorMsg = resultJson.getString("message");
            } 
            catch (Exception e) 
            {
                errorCode = "ERS999";
            }
            errorMsg+=   "[" + errorCode + "]" ;
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
        else
        {
            String errorMsg = "결과값이 비었습니다. [Result=NULL]";
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }	
	}

	@Override
	public void onReceivedReceipt(NIAPResult result) {
		finish();
	}
	
	@Override
	public void onReceivedProductInfos(NIAPResult result) {
		Log.e("KoreaNHNIapHelper", "onReceivedProductInfos:"+result.getResult());
		String errorMsg="";
		
        if(result!=null)
        {
        	JSONObject resultJson;
			try {
				resultJson = new JSONObject(result.getResult());
        	

        	String valid = resultJson.getString("valid");
        	JSONArray invalid = resultJson.getJSONArray("invalid");

        	// isNull(0) is true for an empty array, so only a non-empty invalid list stops the
        	// purchase here.
        	if(!invalid.isNull(0))
        	{
        		errorMsg = invalid.getJSONObject(0).getString("errorMessage");
        		Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        		PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);	
        	}
            else if(!valid.isEmpty())
            {
            	Log.e("a", valid);
                JSONArray validProducts = new JSONArray(valid);
                getOrder(m_svrId, m_productId, m_mark,Integer.parseInt(validProducts.getJSONObject(0).getString("productPrice")));
            }
            else
            {
            	PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);	
            }
        	}
        	catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        		PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);	
			}
        }
        else
        {
        	PayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);	
        }
	}
	
	@Override
	public void onReceivedLicenses(NIAPResult result) {
		finish();
	}
	
	/**
	 * Resolves a resource id by name in this app's package; Android returns 0 when no such
	 * resource exists.
	 */
	public int getIdentifier(String name, String defType) {
		return getApplicationContext().getResources().getIdentifier(name, defType,
				getPackageName());
	}
	
	/**
	 * Safe to call from worker threads because the message is built and shown on the UI thread.
	 * The code is the format argument of ERROR_PAY_FAILED: a local code ("05", "07", "10") or a
	 * server message.
	 */
	public void showFails(final String code)
	{
		CometOptions.appActivity.runOnUiThread(new Runnable() {								
			public void run() {
				String msg=CometOptions.appActivity.getString(getIdentifier("ERROR_PAY_FAILED", "string"));
				NotifyWnd.show(String.format(CometOptions.lang, msg, code));		
			}
		});
	}
	
	/**
	 * Reports the model's current m_mark, which submit may have replaced with the server's mark,
	 * and then closes the activity. Worker threads in getOrder and submit call this as well as UI
	 * callbacks.
	 */
	public void PayCancelled(final String mark)
	{
		CometPassport.model().passportPayCancelled(PassportHelper.model(CometOptions.appActivity).m_mark);			
		finish();
	}
				
}
