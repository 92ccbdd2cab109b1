/*
 * Shows two lists, ordinary persons and emergency contacts, each loaded from the database into a
 * list of maps that also serves the row click handlers. onStart reloads both lists and builds new
 * adapters each time the screen becomes visible, so edits made on other screens show on return. A
 * row tap copies that row's map fields into an Intent for the matching edit screen, and the
 * emergency editor is started for a result. clickListStatus records which list was tapped, so
 * onActivityResult reloads only that list when the editor reports result code 20.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.sollelor.www.adapter.PersonQueryListAdapter;
import com.sollelor.www.util.DatabaseUtil;
import com.sollelor.www.util.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PersonQueryActivity extends Activity implements View.OnClickListener{

	private Context context;
	private ListView personQueryNomal, personQueryAlert;
	private Button persionQueryAdd, persionQueryDel;
	private Button back;
	private PersonQueryListAdapter queryListAdapter, queryUrgencyAdapter;
	/**
	 * Backing rows for the ordinary list. getPersonData clears and refills this same instance
	 * rather than replacing it, and the click handler indexes into it by row position.
	 */
	ArrayList<HashMap<String, Object>> personList = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> urgencyList = new ArrayList<HashMap<String, Object>>();
	private DatabaseUtil dbUtil;
	/**
	 * 0 means no list tap is pending. The row click handlers set it to PERSONLIST or URGENCYLIST,
	 * and it returns to 0 after every activity result.
	 */
	private int clickListStatus = 0;
	private int PERSONLIST = 1;
	private int URGENCYLIST = 2;

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen, after onCreate has found the views. Each call
		// rereads both tables and replaces both adapters.
		queryListAdapter = new PersonQueryListAdapter(PersonQueryActivity.this,getPersonData());
		queryUrgencyAdapter = new PersonQueryListAdapter(PersonQueryActivity.this,getUrgencyData());
		personQueryNomal.setAdapter(queryListAdapter);
		personQueryAlert.setAdapter(queryUrgencyAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_query_activity);
		context = PersonQueryActivity.this;
		dbUtil = DatabaseUtil.getInstance();

		personQueryNomal = (ListView) this.findViewById(R.id.personQueryNomal);
		personQueryAlert = (ListView) this.findViewById(R.id.personQueryAlert);
		persionQueryAdd = (Button) this.findViewById(R.id.persionQueryAdd);
		persionQueryDel = (Button) this.findViewById(R.id.persionQueryDel);
		back = (Button) this.findViewById(R.id.back);
		persionQueryAdd.setOnClickListener(this);
		persionQueryDel.setOnClickListener(this);
		@SuppressWarnings("deprecation")
		WindowManager wm =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    // The height is only written to the log line below and has no effect on the layout.
	    int height = wm.getDefaultDisplay().getHeight();
	    System.out.println("height:"+height);
	    
	    View view = LayoutInflater.from(this).inflate(R.layout.persion_list_header, null);
		// The header takes position 0 and is not selectable, so a tap on it reaches no click
		// handler. The handlers below subtract 1: the first data row gives position 1, index 0.
		personQueryNomal.addHeaderView(view, null, false);  
		View view2 = LayoutInflater.from(this).inflate(R.layout.persion_list_footer, null);
		// The second list gets the footer layout as its header, so the same position minus 1 rule
		// applies in its click handler.
		personQueryAlert.addHeaderView(view2, null, false);  
		
		personQueryNomal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				clickListStatus = PERSONLIST;
				Map<String, Object> map = personList.get(position - 1);
				Intent intent = new Intent(context, PersonEditActivity.class);
				intent.putExtra("name", (String) map.get("name"));
				intent.putExtra("phone", (String) map.get("phone"));
				// The id is stored in the map as an Integer, so it goes into the Intent as an int
				// extra.
				intent.putExtra("id", (Integer) map.get("id"));
				intent.putExtra("code", (String) map.get("code"));
				intent.putExtra("identityCode", (String) map.get("identityCode"));
				intent.putExtra("identityType", (String) map.get("identityType"));
				// This is a plain start with no result request. Changes made there still show,
				// because onStart reloads both lists on return.
				context.startActivity(intent);
			}
		});		
		
		personQueryAlert.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3){
				clickListStatus = URGENCYLIST;
				Intent intent = new Intent(context, PersonUrgencyEditActivity.class);
				Map<String, Object> map = urgencyList.get(position - 1);
				intent.putExtra("name", (String) map.get("name"));
				intent.putExtra("phone", (String) map.get("phone"));
				intent.putExtra("id", (Integer) map.get("id"));
				intent.putExtra("code", (String) map.get("code"));
				// Request code 100 is not checked on return; onActivityResult looks only at the
				// result code 20 that the editor sets.
				startActivityForResult(intent, 100);
			}
		});
		
		// This replaces the listener set to this activity above, so the delete button never
		// reaches onClick. It passes both current lists as ArrayLists of HashMaps.
		persionQueryDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonDelActivity.class);
				intent.putExtra("personlist", personList);
				intent.putExtra("urgencylist", urgencyList);
				context.startActivity(intent);
				
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    /**
     * Person数据源
     */
	private ArrayList<HashMap<String, Object>> getPersonData(){
		// Clearing first keeps a reload from appending duplicates of rows already shown. The same
		// list object is returned.
		if(personList.size()>0){
			personList.clear();
		}
		// The database is opened and closed around each load, and the cursor is closed before
		// dbUtil.close().
		dbUtil.open(context);
	    Cursor personCur = dbUtil.queryPersonAll();
	    if(null != personCur){
	    	while(personCur.moveToNext()){
	    		int id = personCur.getInt(personCur.getColumnIndex("id"));
	    		String code = personCur.getString(personCur.getColumnIndex("code"));
	    		String name = personCur.getString(personCur.getColumnIndex("name"));
	    		String phone = personCur.getString(personCur.getColumnIndex("phone"));
		    	String identityCode = personCur.getString(personCur.getColumnIndex("identitycode"));
		    	// The map keys differ from the column names: identitycode becomes identityCode and
		    	// identitystutas becomes identityType. The click handler reads the map keys.
		    	String identityType = personCur.getString(personCur.getColumnIndex("identitystutas"));	    		
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("code", code);
				map.put("name", name);
				map.put("phone", phone);
				map.put("identityCode", identityCode);
				map.put("identityType", identityType);
				personList.add(map);
	    	}
	    }
	    if(null != personCur){
	    	personCur.close();
	    }
	    dbUtil.close();
		return personList;
	}
    /**
     * 紧急联系人数据源
     */	
	private ArrayList<HashMap<String, Object>> getUrgencyData(){
		// Same clear-then-refill as getPersonData, over the emergency table, with no identity
		// fields.
		if(urgencyList.size()>0){
			urgencyList.clear();
		}
		dbUtil.open(context);
		Cursor urgencyCur = dbUtil.queryUrgencyAll();
	    if(null != urgencyCur){
	    	while(urgencyCur.moveToNext()){
	    		int id = urgencyCur.getInt(urgencyCur.getColumnIndex("id"));
	    		String code = urgencyCur.getString(urgencyCur.getColumnIndex("code"));
	    		String name = urgencyCur.getString(urgencyCur.getColumnIndex("name"));
	    		String phone = urgencyCur.getString(urgencyCur.getColumnIndex("phone"));
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("code", code);
				map.put("name", name);
				map.put("phone", phone);
				urgencyList.add(map);
	    	}
	    }
	    if(null != urgencyCur){
	    	urgencyCur.close();
	    }
	    dbUtil.close();
		return urgencyList;		
	}

	@Override
	public void onClick(View v) {
	   // Only the add button reaches this switch, because the delete button's listener is replaced
	   // in onCreate.
	   switch(v.getId()){
		   case R.id.persionQueryAdd:
			    Intent intent1 = new Intent(context, PersonAddTypeActivity.class);
			    context.startActivity(intent1);  
			    break;
			default:
				break;
	
	   }
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 20 is the result code PersonUrgencyEditActivity sets after a device reply. Any other
    	// code, such as the one from a back press, skips both the reload and the dialogs.
    	if(20 == resultCode){
    		boolean isStatus = data.getBooleanExtra("updateStatus", false);
    		if(isStatus){
    			// Only the list tapped last is reloaded. Its instance is refilled before the
    			// adapter is told to redraw.
    			if(clickListStatus==PERSONLIST){
    	    		getPersonData();
    	    		queryListAdapter.notifyDataSetChanged();       				
    			}
    			if(clickListStatus==URGENCYLIST){
    	    		getUrgencyData();
    	    		queryUrgencyAdapter.notifyDataSetChanged();       				
    			}
        		DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.personUrgencySuc);        			
    		}else{
        		DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.personUrgencyFail); 
    		}
    	}
    	// Reset after every result, so a later result cannot reload a list that was not tapped.
    	clickListStatus = 0;
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
