/*
 * Builds the main screen as six tabs, each hosting its own activity, and shows warning dialogs for
 * missing network, maps or Play services. onCreate registers a connectivity receiver that stays
 * registered until onDestroy. onCreate also stores any order message passed in the launching
 * intent into the local journal and opens the orders tab. Every dialog is built lazily in
 * onCreateDialog by id. Each button leads either to a settings or market screen or to finish().
 */
package ua.zp.zounb.readersroom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public class ReadersRoom extends TabActivity implements
		DialogInterface.OnClickListener {

	public TabHost tabHost;
	/**
	 * Kept in a field so onDestroy can unregister the same instance that registerMyReciever
	 * registered.
	 */
	private BroadcastReceiver networkReciever;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readers_room);
		
		//Добавляем наши вкладки-активити
		tabHost = getTabHost();
		// Tabs are indexed in the order they are added, 0 to 5, so index 5 later selects the
		// orders journal tab.
		TabHost.TabSpec tabSpec;
		
		// Вкладка 1
		tabSpec = tabHost.newTabSpec("tag1");
		tabSpec.setIndicator(createTabView("Контакты"));
		tabSpec.setContent(new Intent(this, Contacts.class));
		tabHost.addTab(tabSpec);
		
		// Вкладка 2
		tabSpec = tabHost.newTabSpec("tag2");
		tabSpec.setIndicator(createTabView("Новости"));
		tabSpec.setContent(new Intent(this, News.class));
		tabHost.addTab(tabSpec);
		
		// Вкладка 3
		tabSpec = tabHost.newTabSpec("tag3");
		tabSpec.setIndicator(createTabView("Анонсы"));
		tabSpec.setContent(new Intent(this, Anounces.class));
		tabHost.addTab(tabSpec);
		
		// Вкладка 4
		tabSpec = tabHost.newTabSpec("tag4");
		tabSpec.setIndicator(createTabView("Каталог"));
		tabSpec.setContent(new Intent(this, ECataloguePre.class));
		tabHost.addTab(tabSpec);
		
		// Вкладка 5
		tabSpec = tabHost.newTabSpec("tag5");
		tabSpec.setIndicator(createTabView("Корзина"));
		tabSpec.setContent(new Intent(this, Basket.class));
		tabHost.addTab(tabSpec);
		
		// Вкладка 6
		tabSpec = tabHost.newTabSpec("tag6");
		tabSpec.setIndicator(createTabView("Журнал заказов"));
		tabSpec.setContent(new Intent(this, OrdersJournal.class));
		tabHost.addTab(tabSpec);
		
		//Устанавливаем открытие первой вкладки
		tabHost.setCurrentTab(0);

		//Проверяем наличие Wi-fi или возможности работы через мобильный интернет
		//Если нет ни того ни другого показываем диалог
		registerMyReciever();
		
		//Проверка Google Maps
		if(!Checker.isGoogleMapsInstalled(this)){
			// showDialog builds a dialog through onCreateDialog only on the first request for an
			// id and reuses it for later requests with that id.
			showDialog(Checker.GOOGLE_MAPS_DIALOG);
		}
		
		//Проверяем ГуглПи
		if( CloudMessager.checkPlayServices(this) == CloudMessager.NEEDS_PLAY_APK ){
			showDialog(CloudMessager.GOOGLE_PLAY_DIALOG_INST);
		}
		
		//Проверяем ГуглПи
		else if( CloudMessager.checkPlayServices(this) == CloudMessager.NOT_SUPPORTED ){
			showDialog(CloudMessager.GOOGLE_PLAY_DIALOG_ERR);
		}
		
		//Иницилизируем уведомления						
		try{
			CloudMessager cm = new CloudMessager(this);
			// Any failure here is only logged, so the tabs still work without notifications.
			cm.getDeviceId();
		}catch(Exception ex){
			Log.d("myLogs", "main - " + ex.getMessage());
		}
		
		//Проверяем не прилетело ли нам что нибудь в путше
		try{
			Intent intent = getIntent();
			String msg = intent.getStringExtra("libMessage");
			String orderNum = intent.getStringExtra("order_num");
			// On an ordinary launch order_num is absent, so parsing throws and the catch skips the
			// journal write, leaving tab 0 selected.
			int num = Integer.valueOf(orderNum);
			
			DBClient sqlClient = new DBClient(this);
			// The client must be opened before addMsgToJournal and closed after it; with order_num
			// "12" the message is stored under 12.
			sqlClient.open();
			Log.d("myLogs", "recieved new num string " +orderNum);
			Log.d("myLogs", "recieved new num INTEGER " +String.valueOf(num));
			sqlClient.addMsgToJournal(num, msg);
			sqlClient.close();
			
			tabHost.setCurrentTab(5);
			
		} catch(Exception ex){
			Log.d("myLogs", ex.getMessage());
		}
	
	} //onCreate
	
	//TabView
	private View createTabView(final String text) {
	  // The header is inflated with no parent, so its own layout parameters are not applied until
	  // the tab host attaches it.
	  View view = LayoutInflater.from(this).inflate(R.layout.tab_header, null);
	  TextView tv = (TextView) view.findViewById(R.id.tabTextView);
	  tv.setText(text);
	  return view;
	}
	
	public DialogInterface.OnClickListener getGoogleMapsListener(){
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {

				// Either button ends the activity. The positive button first opens the Maps market
				// page.
				if(which == Dialog.BUTTON_POSITIVE){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
					startActivity(intent);
					finish();
				} else{
					finish();
				}
			}
		};
		
		return listener;
		
	}
	
	public DialogInterface.OnClickListener getGPInstallListener(){
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {

				if(which == Dialog.BUTTON_POSITIVE){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
					startActivity(intent);
					finish();
				} else{
					finish();
				}
			}
		};
		
		return listener;
		
	}
	
	public DialogInterface.OnClickListener getGPErrorDialog(){
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {

					// Every button of the error dialog only closes the activity.
					finish();
			}
		};
		
		return listener;
		
	}
	
	//registerMyReciever()
	void registerMyReciever() {
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    networkReciever = new BroadcastReceiver() {
	      // CONNECTIVITY_ACTION is a sticky broadcast, so onReceive runs right after registration
	      // with the current state, which gives the startup check.
	      public void onReceive(Context context, Intent intent) {
	        NetworkInfo networkInfo =
	            intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	        if (!networkInfo.isConnected()) {
	          // The dialog is shown again on every later disconnect, reusing the cached dialog for
	          // this id.
	          showDialog(Checker.INTERNET_DIALOG);
	        }
	      }
	    };
	    registerReceiver(networkReciever, intentFilter);
	  }
	
	
	
	//Создание диалоговых окон
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
			if(id == Checker.INTERNET_DIALOG){
				//Интернет диалог
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(Checker.DIALOG_HEADER);
				adb.setMessage(Checker.INTERNET_DIALOG_MESSAGE);
				adb.setIcon(android.R.drawable.ic_dialog_info);			
			
				// All three buttons route to this activity's own onClick, which tells them apart
				// by the which value.
				adb.setPositiveButton("Включить Wi-Fi", this);
				adb.setNeutralButton("Мобильный интернет", this);
				adb.setNegativeButton("Выход", this);
				dialog = adb.create();
				
			} else if(id == Checker.GOOGLE_MAPS_DIALOG){
				//Диалог с проверкой Google Maps
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(Checker.DIALOG_HEADER);
				adb.setMessage(Checker.MAPS_DIALOG_MESSAGE);
				adb.setIcon(android.R.drawable.ic_dialog_info);
				
				adb.setPositiveButton("Установить", getGoogleMapsListener());
				// Both buttons share a listener that checks which button was pressed.
				adb.setNegativeButton("Выход", getGoogleMapsListener());
				dialog = adb.create();
			
			} else if(id == CloudMessager.GOOGLE_PLAY_DIALOG_INST){
				//Диалог с проверкой GP установки 
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("Внимание");
				adb.setMessage(CloudMessager.GOOGLE_PLAY_INSTALL_MSG);
				adb.setIcon(android.R.drawable.ic_dialog_info);
				
				adb.setPositiveButton("Установить", getGPInstallListener());
				adb.setNegativeButton("Выход", getGPInstallListener());
				dialog = adb.create();
			
			} else if(id == CloudMessager.GOOGLE_PLAY_DIALOG_ERR){
				//Диалог с ошибкой GP
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("Внимание");
				adb.setMessage(CloudMessager.GOOGLE_PLAY_ERROR_MSG);
				adb.setIcon(android.R.drawable.ic_dialog_info);
				
				adb.setPositiveButton("Выход", getGPErrorDialog());
				dialog = adb.create();
			
			}else {
			// Unknown ids fall through to the base implementation.
			dialog = super.onCreateDialog(id);
		
		}//else

		return dialog;
		
	}//onCreateDialog
	
	/**
	 * Used only by the internet dialog, because the other dialogs get their own listeners.
	 */
	public void onClick(DialogInterface dialog, int which) {

		switch(which) {

			case Dialog.BUTTON_POSITIVE:
				
					//on Positive we switch on Wi-fi
					toggleWiFi(true);

				break;
		  
			case Dialog.BUTTON_NEUTRAL:
				
				//on Neutral let's switch settings to enable roaming
				startActivityForResult( new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS),0);

				break;

			case Dialog.BUTTON_NEGATIVE:
				
				finish();
				break;
		
		}//switch
		
	}//onClick
		
	//Switch on and off Wi-fi
	public void toggleWiFi(boolean status) {

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// setWifiEnabled is called only when the current state differs from the requested one, so
		// repeated requests do nothing.
		if (status == true && !wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
		} else if (status == false && wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
		}

	}//toggle
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the options menu empty.
		return true;
	} //onCreateOptionsMenu
	
	@Override
    protected void onDestroy() {
       
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(networkReciever);
       
		super.onDestroy();
    }

} //Activity class
