/*
 * Shows a read-only table of Bitmessage status values. onCreate reads the connection flag and
 * counters from PechkinService, BMData and BMNodeAddresses once, wraps each as a name/value
 * BitmessageInfo row, and hands the list to ListInfoAdapter, which inflates one row view per entry
 * for the ListView. The values are not refreshed while the screen stays open. The menu's home item
 * returns via the normal back path.
 */
package pro.valrolin.pechkin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pro.valrolin.Bitmessage.BMData;
import pro.valrolin.Bitmessage.BMNodeAddresses;

public class ActivityViewInfoBitmessage extends AppCompatActivity {
	private static int updateReceivObject=0;
	private static long timeUpdate=0;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info_bitmessage);
		Toolbar toolbar = findViewById(R.id.toolbarInfoBitmessage);
		setSupportActionBar(toolbar);

		// Row order here is the display order: the status row, then four counters, each turned
		// into a string with String.valueOf.
		ArrayList<BitmessageInfo> info = new ArrayList<>();
		// The status row has an empty value, so its wording alone carries the connected state.
		if (PechkinService.getIsConnected()) 
			info.add(new BitmessageInfo("Bitmessage connected ", ""));
		else
			info.add(new BitmessageInfo("Bitmessage disconnected ", ""));
		info.add(new BitmessageInfo("Active client connect " , String.valueOf(PechkinService.getConnectClient())));
		info.add(new BitmessageInfo("Received objects" , String.valueOf(BMData.getCountObject())));
		info.add(new BitmessageInfo("Number of not received objects" , String.valueOf(BMData.getRequestObject())));
		info.add(new BitmessageInfo("Number of known nodes" , String.valueOf(BMNodeAddresses.getCountAddress())));

		ListInfoAdapter adapter = new ListInfoAdapter(getApplicationContext(),info);
		ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_simple, menu);
		return true;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home item is handled as a back press, and the item is still passed on to the
		// superclass afterwards.
		if (item.getItemId() == R.id.buttonReturnHome) {
			onBackPressed(); 
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Adapts the fixed row list to the ListView; the item id is simply the row position.
	 */
	private class ListInfoAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private ArrayList<BitmessageInfo> values=null;


		public ListInfoAdapter(Context context, ArrayList<BitmessageInfo> values) {
			// The inflater comes from the context passed in, here the application context.
			this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.values=values;

		}
		@Override
		public int getCount() {
			return values.size();
		}
		@Override
		public BitmessageInfo getItem(int position) {
			return values.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {



			// A new row view is inflated on each call; convertView is not used.
			View view = layoutInflater.inflate(R.layout.item_info,parent, false);



			TextView name = view.findViewById(R.id.itemInfoName);
			TextView value = view.findViewById(R.id.itemInfoValue);


			BitmessageInfo info = getItem(position);

			name.setText(info.getName());
			value.setText(info.getValue());

			return view;
		}

	}
	/**
	 * Holds one row's label and its already formatted value.
	 */
	private class BitmessageInfo{
		private String name="";
		private String value="";
		public BitmessageInfo(String name, String value) {
			super();
			this.name=name;
			this.value=value;
		}
		public String getName(){
			return name;
		}
		public String getValue(){
			return value;
		}
	}

}
