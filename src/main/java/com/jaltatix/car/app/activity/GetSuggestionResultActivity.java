/*
 * Lets the user pick an address from map suggestion results while typing, then hands it back to
 * the screen that opened it. The incoming PositionBO supplies the city that scopes each search.
 * Every text change sends a request, and the asynchronous reply rebuilds one list that the adapter
 * renders. That list is also stored on the bound service and copied back from it when the service
 * connects. Tapping a row writes its key into the PositionBO as the address and finishes with
 * result code 1.
 */
package com.jaltatix.car.app.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.jaltatix.car.R;
import com.jaltatix.car.entity.PositionBO;

import java.util.ArrayList;

public class GetSuggestionResultActivity extends BaseActivity implements OnGetSuggestionResultListener {
	private Intent intent = null;
	private PositionBO pos = null;
	private SuggestionSearch suggestionSearch = null;
	/**
	 * Shared by the adapter, the search callback and the service; after a search its first entry
	 * is always the typed text.
	 */
	private ArrayList<SuggestionResult.SuggestionInfo> suggestionInfoList = null;// 主页面带过来的
	private EditText editAddr = null;
	private ListView addrList = null;
	private BaseAdapter addrListAdapter = null;
	/**
	 * When true, requests are scoped to the whole country instead of the city from pos; flipped by
	 * changeCity.
	 */
	private boolean Countrywide=false;
	private Button Button_city;
	int city;
	Dialog cityDialog;
	int province;
	boolean firstSelect=true;
	int RequestCode=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//在使用SDK各组件之前初始化context信息，传入ApplicationContext  
        //注意该方法要再setContentView方法之前实现  
        SDKInitializer.initialize(getApplicationContext());  
        setContentView(R.layout.activity_getsuggestion);
        initViews();
	}

	@Override
	protected void onDestroy() {
		// Releases the search instance created in initViews.
		suggestionSearch.destroy();
		super.onDestroy();
	}
	
	private void initViews() {
		intent = getIntent();
		// Besides being the result object, this PositionBO gives the city shown on the button and
		// used for searches.
		if (intent.getSerializableExtra("PositionBO") != null) {
			pos = (PositionBO) intent.getSerializableExtra("PositionBO");
		}
		if (intent.getSerializableExtra("RequestCode") != null) {
			RequestCode = (Integer) intent.getSerializableExtra("RequestCode");
		}
		suggestionSearch = SuggestionSearch.newInstance();
		// Replies arrive in onGetSuggestionResult.
		suggestionSearch.setOnGetSuggestionResultListener(this);
		editAddr = (EditText) findViewById(R.id.edit_addr);
		addrList = (ListView) findViewById(R.id.list_addr_result);
		addrList.setOnItemClickListener(new LocationItemClickListener());
		addrListAdapter = new AddrAdapter(this);
		addrList.setAdapter(addrListAdapter);
		Button_city = (Button) findViewById(R.id.Button_city);
		Button_city.setText(pos.getCity());
		// Attached after the search, list and adapter are set up, because each change to the text
		// issues a request.
		editAddr.addTextChangedListener(new MyTextWatcher());
	}

	/**
	 * Toggles the search scope, and the button label shows which scope is active; it only affects
	 * requests sent after the toggle.
	 */
	public void changeCity(View button) {
		if (Countrywide) {
			Button_city.setText(pos.getCity());
			Countrywide=false;
		} else {
			Button_city.setText(getString(R.string.Countrywide));
			Countrywide=true;
		}
	}

	@Override
	public void NotifyServiceConnected() {
		super.NotifyServiceConnected();
		// The service copy is the list set by onGetSuggestionResult, so earlier results show again
		// without retyping; both then refer to the same list object.
		if(boundService.suggestionInfoList!=null){
			suggestionInfoList = boundService.suggestionInfoList;
			addrListAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// Clears in place rather than replacing, so a copy held by the service is emptied too when
		// they share the object.
		if (suggestionInfoList != null)
			suggestionInfoList.clear();
		else
			suggestionInfoList = new ArrayList<SuggestionResult.SuggestionInfo>();
		
		// Synthetic first row holding the typed text with zero coordinates, so the input itself
		// can be chosen even when nothing matches; e.g. three suggestions with one lacking pt give
		// three rows.
		SuggestionResult.SuggestionInfo info2Add=new SuggestionResult.SuggestionInfo(){};
		info2Add.key = editAddr.getText().toString();// 放入输入框的文字
		info2Add.city = "";
		info2Add.district = "";
		info2Add.pt=new LatLng(0, 0);
		suggestionInfoList.add(info2Add);
		
		if (res != null && res.getAllSuggestions() != null) {
			for (int i = 0; i < res.getAllSuggestions().size(); i++) {
				// Entries without coordinates are dropped.
				if (res.getAllSuggestions().get(i) != null && res.getAllSuggestions().get(i).pt != null)// 去掉有的地址没经纬度的地址
					suggestionInfoList.add(res.getAllSuggestions().get(i));
			}
		}
		// Publishes the list so NotifyServiceConnected can restore it later.
		boundService.suggestionInfoList=suggestionInfoList;
		addrListAdapter.notifyDataSetChanged();
	}
	
	class MyTextWatcher implements TextWatcher {  
        
        @Override  
        public void afterTextChanged(Editable s) {  
        }  
  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count,  
                int after) {  
        }  
  
        @Override  
        public void onTextChanged(CharSequence cs, int start, int before, int count) {  
            
        	// Empty text sends no request, so clearing the field leaves the last results listed.
        	if(cs.length()>0){
        		String city = pos.getCity();
        		if(Countrywide){
        			// Nationwide mode passes a country-level name as the city.
        			city = "中国";
        		}
        		// Replies come back asynchronously; each one replaces the whole list, so fast
        		// typing shows whichever reply arrives last.
        		suggestionSearch.requestSuggestion((new SuggestionSearchOption())
    					.keyword(cs.toString()).city(city));
    		}
        }  
    }  


	/**
	 * Leaves without setting a result, hiding the keyboard first.
	 */
	public void closeSuggestion(View button) {
		hideSoftKeyBoard(editAddr);
		finish();
	}

	private class AddrAdapter extends BaseAdapter {
		private Context mContext;

		public AddrAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Zero rows until the first search reply or a restored service list.
			return suggestionInfoList != null ? suggestionInfoList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return suggestionInfoList != null ? suggestionInfoList.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (suggestionInfoList != null) {
				SuggestionResult.SuggestionInfo location = suggestionInfoList.get(position);
				if (location == null)
					return view;
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.item_addr, null);
				}
				TextView locationAddr = (TextView) convertView
						.findViewById(R.id.TextView_addr);
				
				locationAddr.setText(location.key);
				// The click listener reads the entry back from this tag rather than from the
				// position.
				convertView.setTag(location);
				view = convertView;
			}
			return view;
		}
	}

	/**
	 * 地址点击处理
	 */
	private class LocationItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows without a tagged entry are ignored.
			SuggestionResult.SuggestionInfo location = (SuggestionResult.SuggestionInfo) view.getTag();
			if (location == null) {
				return;
			}
			hideSoftKeyBoard(editAddr);
			// Only the suggestion's key is kept; its coordinates are not copied into pos.
			pos.setAddr(location.key);// 地址
			Bundle bundle = new Bundle();
			bundle.putSerializable("PositionBO", pos);
			// The launching intent is reused as the result, carrying the updated PositionBO.
			intent.putExtras(bundle);
			setResult(1, intent); // 返回修改的页面
			finish(); // 结束本页
		}
	}

}
