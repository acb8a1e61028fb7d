/*
 * Shows a dialog listing the devices a DeviceManager knows about, hands the device the user taps
 * to an ISelectCallBack, and then closes. Opening the dialog registers a change listener on the
 * manager and starts a refresh. With the clear-cache flag set, it asks the manager for a new
 * search and waits up to 10 seconds for devices to arrive through the listener; otherwise it
 * copies and sorts the manager's current list at once. The listener edits the adapter's list
 * directly, and each edit ends in UpdateDeviceListView, which switches between the searching,
 * empty and list states. Closing the dialog removes the pending timeout and the listener.
 */
package com.dortenia.remotecontrol.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortenia.remotecontrol.R;
import com.dortenia.remotecontrol.common.DeviceInfo;
import com.dortenia.remotecontrol.common.impl.DeviceManager;
import com.dortenia.remotecontrol.utils.DeviceInfoComparator;
import com.dortenia.remotecontrol.utils.DialogMeasureUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceSelector extends Dialog{
	private static final String TAG = "DeviceSelector";
	private static final boolean DEBUG = true;
	
	private Context mContext;
	/**
	 * Created on the thread that builds the dialog, so the timeout runnable posted here runs on
	 * that thread's looper.
	 */
	private Handler mMainHandler = new Handler();
	
	private DeviceManager mDeviceManager;
	private TextView mTitleView;
	private TextView mResultMsg;
	private ProgressBar mRefreshProgress;
	private Button mRefreshButton;
	private Button mCancelButton;
	private ListView mListView;
	
	/**
	 * True by default, so the first show starts a new search. The refresh button sets it back to
	 * true, and ClearDeviceCache lets the caller choose the cached list instead.
	 */
	private boolean mIsClearCache =true;
	private ISelectCallBack mCallback;
	private DeviceListAdapter mDeviceListAdapter;
	
	private void LOG(String msg)
	{
		if(DEBUG)
		{
			Log.d(TAG, msg);
		}
	}
	
	public DeviceSelector(Context context, DeviceManager deviceManager) {
		super(context,R.style.DeviceSelectorDialog);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = context;
		mDeviceManager = deviceManager;
		
		ViewGroup.LayoutParams params = DialogMeasureUtil.measureDialog(getWindow(), 0.7, 0.7);
		
		View v = getLayoutInflater().inflate(R.layout.mediaplay_deviceselector_dialog, null);
		setContentView(v, params);
		// initView's findViewById calls search the content view, so they can run only after
		// setContentView.
		initView();
	}

	private void initView() {
        mResultMsg = (TextView) findViewById(R.id.result_msg);
        mRefreshProgress = (ProgressBar) findViewById(R.id.refresh_progress);
        mListView = (ListView) findViewById(R.id.device_selector_listview);
        mTitleView = (TextView) findViewById(R.id.device_selector_title); 
        mRefreshButton = (Button) findViewById(R.id.refreshSelectBtn);
        mCancelButton = (Button) findViewById(R.id.cancelSelectBtn);
        
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mIsClearCache = true;
				refreshOrGetDeviceList();
			}
		});
        
        mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a callback, a tap does nothing and the dialog stays open. getItem
				// returns null for a position past the end of the list, and that null is passed on
				// to the callback as is.
				if(mCallback!=null)
				{
					DeviceInfo device = mDeviceListAdapter.getItem(position);
					mCallback.returnDevice(device);
					dismiss();
				}
			}
		});
        
        mDeviceListAdapter = new DeviceListAdapter(mContext, new ArrayList<DeviceInfo>());
        
        mListView.setAdapter(mDeviceListAdapter);
	}

	public void setSelectCallBack(ISelectCallBack callback)
	{
		this.mCallback = callback;
	}
	
	@Override
	public void show() {
		LOG("Device select Dialog show");
		// The isShowing check keeps a second show on an open dialog from registering the listener
		// again or restarting the search.
		if(!isShowing())
		{
			if(mDeviceManager!=null)
			{
				mDeviceManager.addDeviceChangeListener(mDeviceChangeListener);
			}
			refreshOrGetDeviceList();
		}
		super.show();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Removing the pending timeout stops it from changing views after the dialog has closed.
		// Removing the listener stops list updates until the next show.
		mMainHandler.removeCallbacks(mWaitDeviceCache);
		if(mDeviceManager!=null)
		{
			mDeviceManager.removeDeviceChangeListener(mDeviceChangeListener);
		}
	}
	
	@Override
	public void cancel() {
		super.cancel();
		mMainHandler.removeCallbacks(mWaitDeviceCache);
		if(mDeviceManager!=null)
		{
			mDeviceManager.removeDeviceChangeListener(mDeviceChangeListener);
		}
	}
	
    /**
     * Used only on the cached path. It sorts the manager's current list with DeviceInfoComparator,
     * copies it into the adapter, and then switches the views to the list or to the no-device
     * message.
     */
    private void refreshAdapter() {

        // 获取itemlist
        List<DeviceInfo> itemList = mDeviceManager.getDeviceList();
        LOG("item list size:" + itemList.size());

        // 对列入进行排序
        DeviceInfoComparator cmp = new DeviceInfoComparator();
        Collections.sort(itemList, cmp);

        mDeviceListAdapter.setDataSource(itemList);
        // 更新视图列表
        UpdateDeviceListView();
    }
    
    public void ClearDeviceCache(boolean ClearCache)
    {
    	this.mIsClearCache = ClearCache;
    }
    
    /**
     * Puts the dialog back into the searching state with an empty list before loading. If the
     * manager is null or not connected to its service, nothing more happens: the progress
     * indicator stays visible and no timeout is posted to end it.
     */
    private void refreshOrGetDeviceList()
    {
        LOG("refresh Device clear devicecache:" + mIsClearCache);
        
        mResultMsg.setVisibility(View.VISIBLE);
        mResultMsg.setText(R.string.device_searching);
        mRefreshProgress.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        
        if(null != mDeviceListAdapter)
        {
            mDeviceListAdapter.clear();
            mDeviceListAdapter.setDataSource(new ArrayList<DeviceInfo>());
        }
        
	    if (mDeviceManager!=null&&mDeviceManager.isConnectService()) {
	        if (mIsClearCache) {
	        	// The timeout is posted before searchDevice, so a device reported while
	        	// searchDevice runs can already cancel it.
	        	mMainHandler.postDelayed(mWaitDeviceCache, 10000);
	        	mDeviceManager.searchDevice(mIsClearCache);
	        }
	        else
	        {
	        	refreshAdapter();
	        }
        }
    }
    
    private void UpdateDeviceListView() {

        // This must run after every edit to the adapter's list. Edits made through getDataList()
        // bypass ArrayAdapter, and only notifyDataSetChanged makes the ListView redraw.
        if (mDeviceListAdapter.getDataList().size() == 0) {
        	
        	mRefreshProgress.setVisibility(View.GONE);
        	mResultMsg.setText(R.string.no_device_msg);
        	mResultMsg.setVisibility(View.VISIBLE);
        	mListView.setVisibility(View.GONE);
        	
        } else {
        	mRefreshProgress.setVisibility(View.GONE);
        	mResultMsg.setVisibility(View.GONE);
        	mListView.setVisibility(View.VISIBLE);
        }
        
        mDeviceListAdapter.notifyDataSetChanged();
    }
    
    private DeviceManager.onDeviceChangeListener mDeviceChangeListener = new DeviceManager.onDeviceChangeListener() {

        @Override
        public void DeviceUpdate(DeviceInfo device) {
            // contains and indexOf match by DeviceInfo equality, so an updated device replaces its
            // equal entry in place and a device not yet listed is appended. In both cases the
            // pending timeout is cancelled, because a device has arrived.
            LOG("device update:" + device.getDeviceAddress());
            mMainHandler.removeCallbacks(mWaitDeviceCache);
            if (mDeviceListAdapter.getDataList().contains(device)) {
                int index = mDeviceListAdapter.getDataList().indexOf(device);
                mDeviceListAdapter.getDataList().set(index, device);
            } else {
                mDeviceListAdapter.getDataList().add(device);
            }

           	UpdateDeviceListView();
        }

        @Override
        public void DeviceRemove(DeviceInfo device) {
            // Leaves the timeout pending. During a search, removing the last device shows the
            // no-device message at once, and the timeout shows it again later.
            LOG("device remove:" + device.getDeviceAddress());

            if (mDeviceListAdapter.getDataList().contains(device)) {
                mDeviceListAdapter.getDataList().remove(device);
            }

           	UpdateDeviceListView();

        }

        @Override
        public void DeviceAdd(DeviceInfo device) {
            LOG("device add:" + device.getDeviceAddress());

            // A duplicate add changes nothing: it neither cancels the timeout nor redraws the
            // list.
            if (!mDeviceListAdapter.getDataList().contains(device)) {
            	mMainHandler.removeCallbacks(mWaitDeviceCache);
                mDeviceListAdapter.getDataList().add(device);
                UpdateDeviceListView();
            }
        }
    };
    
    /**
     * Runs 10 s after a fresh search unless a device arrives first. It ends the searching state
     * and shows the list, or the no-device message when the list is empty.
     */
    private Runnable mWaitDeviceCache = new Runnable() {
        @Override
        public void run() {
            if (mDeviceListAdapter != null && mDeviceListAdapter.getDataList().size() != 0) {
            	
            	mRefreshProgress.setVisibility(View.GONE);
            	mResultMsg.setVisibility(View.GONE);
            	mListView.setVisibility(View.VISIBLE);
            	
            } else {
            	
            	mRefreshProgress.setVisibility(View.GONE);
            	mResultMsg.setText(R.string.no_device_msg);
            	mResultMsg.setVisibility(View.VISIBLE);
            	mListView.setVisibility(View.GONE);
            	
            }
        }
    };
    
	public class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {
        private LayoutInflater mInflater;
        private List<DeviceInfo> mDataList;

        /**
         * The list passed in is the same object ArrayAdapter holds, so clear() and edits through
         * getDataList() act on one list. setDataSource copies into it rather than replacing it.
         */
        public DeviceListAdapter(Context context, List<DeviceInfo> data_list) {
            super(context, 0, data_list);
            this.mInflater = LayoutInflater.from(context);
            this.mDataList = data_list == null ? new ArrayList<DeviceInfo>() : data_list;
        }

        public void setDataSource(List<DeviceInfo> dataList) {
            mDataList.clear();
            mDataList.addAll(dataList);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LOG("deviceAdapter getView:" + position);
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so the findViewById lookups run once
            // per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.mediaplay_deviceselector_listitem, null);
                holder.img = (ImageView) convertView.findViewById(R.id.listitem_icon);
                holder.title = (TextView) convertView.findViewById(R.id.listitem_title);
                holder.desc = (TextView) convertView.findViewById(R.id.listitem_content);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceInfo info = getItem(position);
            if (info != null) {
                LOG("file info:" + info.getDeviceName());
                // An icon id of 0 is replaced by the default drawable and written back into the
                // DeviceInfo, so later calls and other users of that object see the default icon.
                if(info.getDeviceIconId()==0)
                {
                	info.setDeviceIconId(R.drawable.deviceicon);
                }

                holder.img.setImageResource(info.getDeviceIconId());
                holder.title.setText(info.getDeviceName());
            }
            return convertView;
        }

        public final class ViewHolder {
            public ImageView img;
            public TextView title;
            public TextView desc;
        }

        @Override
        public DeviceInfo getItem(int position) {
            DeviceInfo item = null;
            // A position at or past the list size gives null rather than an exception.
            if (position < mDataList.size()) {
                item = mDataList.get(position);
            }

            return item;
        }
        
        /**
         * Returns the adapter's own list, so edits made to it change what the adapter shows.
         */
        public List<DeviceInfo> getDataList()
        {
            return mDataList;
        }
    }

    /**
     * Implemented by whoever calls setSelectCallBack; it receives the tapped device just before
     * the dialog closes.
     */
    public interface ISelectCallBack
    {
    	public void returnDevice(DeviceInfo deviceinfo);
    }
}
