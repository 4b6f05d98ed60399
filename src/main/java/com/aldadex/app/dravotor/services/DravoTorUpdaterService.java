/*
 * Runs a one-shot background check for new komik and coretan items and raises a single
 * notification once both checks have finished. onCreate reads the Setting and, if the updater is
 * on, starts two separate async HTTP requests. Each callback parses its JSON reply, records the
 * newest item in latestKomik or latestCoretan, sets its done flag and calls onUpdateDone. The two
 * flags are the shared state that joins the requests: only the call that finds both true sends the
 * notification and stops the service. Coretan replies are merged into CoretanStorage, while a
 * komik reply is compared by id against what the device already holds.
 */
package com.aldadex.app.dravotor.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.dravotor.data.Coretan;
import com.dravotor.data.Komik;
import com.dravotor.dev.BDBLog;
import com.dravotor.helper.APIHelper;
import com.dravotor.model.CoretanRequest;
import com.dravotor.model.GetUpdateRequest;
import com.dravotor.setting.Setting;
import com.dravotor.storage.CoretanStorage;
import com.dravotor.storage.KomikStorage;
import com.aldadex.app.dravotor.v3.common.Logger;
import com.aldadex.app.dravotor.v3.common.UpdateModel;
import com.aldadex.http.DHTTPConnection;
import com.aldadex.http.DHTTPConnectionCallback;
import com.aldadex.http.DHTTPConnectionCallbackWithBackgroundHandler;
import com.aldadex.http.DHTTPRequest;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DravoTorUpdaterService extends Service 
{	
	/**
	 * Handle of the coretan request in flight; cleared in both callbacks and cancelled if another
	 * coretan fetch starts.
	 */
	private AsyncTask<?, ?, ?> getCoretanReqTask;
	/**
	 * Handle of the komik request in flight; cleared after background parsing or on failure, and
	 * cancelled if another komik fetch starts.
	 */
	private AsyncTask<?, ?, ?> getUpdateTask;
	/**
	 * Set false when its fetch starts and true when it ends, whether it failed or succeeded;
	 * onUpdateDone waits for both flags.
	 */
	private boolean isUpdateKomikDone;
	private boolean isUpdateCoretanDone;
	/**
	 * Newest item to notify, or null when its fetch failed or found nothing new; both are passed
	 * to the notification as they are.
	 */
	private Komik latestKomik;
	private Coretan latestCoretan;
	
	@Override
	public IBinder onBind(Intent intent) {
		// A plain Binder with no interface, so a bound client has nothing to call.
		return new Binder();
	}	
	
	@Override
	public void onCreate() 
	{
		Logger.d(this, "ON CREATE UPDATER", null);		
		Setting setting = Setting.load(this);
		// A missing Setting is replaced by defaults and saved, so later loads find it.
		if (setting == null)
		{
			setting = new Setting();
			setting.save(this);
		}
		
		// When the updater is off neither fetch runs, so onUpdateDone is never reached and this
		// code does not stop the service.
		if (setting.isUpdaterOn()) 
		{
			Logger.d(this, "UPDATER IS ON", null);
			onFetchUpdateKomik();
			onFetchUpdateCoretan();
		}
		else
		{
			Logger.d(this, "UPDATER IS OFF", null);
		}
	}
	
	protected void onFetchUpdateCoretan()
	{
        CoretanStorage storage = CoretanStorage.beginTransaction(this);
		List<Coretan> coretans = storage.getCoretans();
		
		String topId = null;
		
		// Stored coretans are kept sorted newest first, so the first one's id goes to the request;
		// with nothing stored the request gets a null id.
		if(coretans != null)
		{
			topId = coretans.get(0).getCoretanId();
		}
			
		// Cancelling any earlier request keeps at most one coretan fetch in flight.
		if(getCoretanReqTask != null)
		{
			getCoretanReqTask.cancel(true);
			getCoretanReqTask = null;
		}
		
		isUpdateCoretanDone = false;
		
		CoretanRequest req = new CoretanRequest(this, topId, null, 10);
		getCoretanReqTask = DHTTPConnection.connectAsync(req, new DHTTPConnectionCallback() 
		{
			@Override
			public void httpConnectionFailed(DHTTPRequest request, IOException exception) 
			{
				// A failure still counts as done, so the komik side is not left waiting.
				isUpdateCoretanDone = true;
				latestCoretan = null;
				
				getCoretanReqTask = null;
				BDBLog.e(exception);

				onUpdateDone();
			}
			
			@Override
			public void httpConnectionSuccess(DHTTPRequest request, byte[] data) 
			{
				getCoretanReqTask = null;
				isUpdateCoretanDone = true;
				
				String json = new String(data);
				BDBLog.d(json);

				//parse it
				JSONObject obj = null;
				try
				{
					if (json != null)
					{
						obj = new JSONObject(json); 
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}

				// A reply that is not valid JSON leaves obj null; the fetch still ends as done,
				// with latestCoretan unchanged.
				if (obj != null)
				{
					if(obj.isNull("status") == false)
					{
						try 
						{
							int status = obj.getInt("status");
							// A status other than 1 goes through the failure path, which calls
							// onUpdateDone itself; the return prevents a second call below. A
							// missing status field is not treated as failure.
							if(status != 1)
							{
								httpConnectionFailed(request, new IOException("invalid content - status from server != 1"));
								return;
							}
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
						}
					}
					
					if(obj.isNull("data") == false)
					{
						try 
						{
							JSONObject objData = obj.getJSONObject("data");
							if(objData.isNull("coretan") == false)
							{
								JSONArray arrayCoretan = objData.getJSONArray("coretan");
								if(arrayCoretan != null)
								{
									Vector<Coretan> temp = null;
									
									for(int i=0;i<arrayCoretan.length();i++)
									{
										JSONObject objCoretan = arrayCoretan.getJSONObject(i);
										// The Vector is made lazily, so an empty array leaves temp
										// null and storage is not touched.
										if(temp == null)
										{
											temp = new Vector<Coretan>(); 
										}
										
										temp.addElement(new Coretan(objCoretan));
									}
									
									if(temp != null)
									{
										CoretanStorage storage = CoretanStorage.beginTransaction(DravoTorUpdaterService.this);
										storage.addCoretans(temp);
										// Sorted newest first, so the first element is the newest
										// coretan, the one that gets notified.
										storage.sort();
										storage.commit(DravoTorUpdaterService.this);
										
										List<Coretan> sortedCoretan = storage.getCoretans();
										latestCoretan = sortedCoretan.get(0);
									}
								}
							}
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
						}
					}
				}
				
				onUpdateDone();
			}
			
		});
	}
	
	protected void onFetchUpdateKomik()
	{
		if(getUpdateTask != null)
		{
			getUpdateTask.cancel(true);
			getUpdateTask = null;
		}
		
		isUpdateKomikDone = false;
		
		GetUpdateRequest updateReq = new GetUpdateRequest(this);
		// Parsing and the storage check run in processDataInBackground; httpConnectionSuccess then
		// reports completion.
		getUpdateTask = DHTTPConnection.connectAsync(updateReq, new DHTTPConnectionCallbackWithBackgroundHandler() 
		{
			
			@Override
			public void httpConnectionFailed(DHTTPRequest request, IOException exception) 
			{
				isUpdateKomikDone = true;
				latestKomik = null;
				
				getUpdateTask = null;
				BDBLog.e(exception);
				
				onUpdateDone();
			}

			@Override
			public void processDataInBackground(DHTTPRequest req, byte[] data) 
			{
				String stringData = new String(data);
				BDBLog.d(stringData);
				
				try
				{
					JSONObject resultObj = new JSONObject(stringData);
					if(resultObj.isNull("status") == false)
					{
						// Here status is read as a string and matched case-insensitively against
						// "1"; any other value leaves latestKomik unchanged, and the fetch still
						// ends through httpConnectionSuccess.
						if(resultObj.getString("status").equalsIgnoreCase("1"))
						{
							if(resultObj.isNull("data") == false)
							{
								JSONObject dataObj = resultObj.getJSONObject("data");
								if(dataObj.isNull("komik") == false)
								{
									JSONObject objKomik = dataObj.getJSONObject("komik");
									Komik temp = new Komik();
									temp.parse(objKomik);
									latestKomik = checkIsNewKomik(temp);
								}
							}
						}
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				getUpdateTask = null;
			}

			@Override
			public void httpConnectionSuccess(DHTTPRequest request) 
			{
				// Set here on the main thread, once latestKomik is known.
				isUpdateKomikDone = true;
				onUpdateDone();
			}
			
		});
	}
	
	protected void onUpdateDone()
	{
		BDBLog.d("update komik done vs coretan done : "+isUpdateKomikDone+" vs "+isUpdateCoretanDone);
		
		// Only the call that finds both flags set triggers the notification and stops the
		// service; the first completion just logs.
		if(isUpdateKomikDone && isUpdateCoretanDone)
		{
			// Either latest value may be null here.
			APIHelper.triggerNotification(this, latestKomik, latestCoretan);		
			this.stopSelf();
		}
	}	
	
	/**
	 * Returns the komik if its id is a higher number than the newest id on the device, otherwise
	 * null.
	 */
	private Komik checkIsNewKomik(Komik komik)
	{
		String latestIdOnServer = komik.getId();
		String latestIdOnDevice = UpdateModel.getLastUpdateId(this);

		KomikStorage storage = KomikStorage.beginTransaction(this);
        List<Komik> komiks = storage.getKomiks();
        if(komiks != null && komiks.isEmpty() == false)
        {
        	// A stored komik list overrides the saved last-update id; it runs from the highest id
        	// down.
        	latestIdOnDevice = komiks.get(0).getId();
        }
        
        // The server id is saved as the last update id before comparing, so the next check
        // compares against it when no komik list is stored.
        UpdateModel.setLastUpdateId(this, komik.getId());
        
        // Ids compare as numbers, not strings: device "41" and server "42" give 42 > 41, so the
        // komik is returned; server "41" gives null. With no id on the device, the server komik
        // counts as new.
        if(latestIdOnDevice == null || Long.parseLong(latestIdOnServer) > Long.parseLong(latestIdOnDevice))
		{
			return komik;
		}
		
        return null;
	}	
}
