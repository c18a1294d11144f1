/*
 * Lists the share links of one device passed in the "device" extra, shows how long each has left,
 * and lets the user delete them. getdata fetches the records on a worker thread at creation and on
 * every resume, and parses them with Gson. It posts them to the handler, which refills
 * deviceShareRecordList on the main thread and rebuilds the adapter. Row deletes go through
 * getDelete, which reports back with message 1 or 2 so that only the main thread changes the list.
 * The top buttons open the share and permission screens with the same device.
 */
package com.fendenia.hwdust.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.bean.ShareRecordBean;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;
import com.fendenia.hwdust.wight.ListSlideDeleteView;

import java.util.ArrayList;
import java.util.List;

public class ShareRecordActivity extends BaseActivity {

	private ImageView iv_top_share;
	private TextView tv_share_record;
	private ImageView iv_share_record;
	private TextView tv_share_record_name;
	private TextView tv_share_record_num;
	private ListSlideDeleteView lv_share_record;
	private Adapter mAdapter;
	private NetUtils netUtils;
	private DeviceListBean mDevice;
	private LayoutInflater layoutInflater;
	/**
	 * Backing list for the adapter and the item click listener; only the handler and the list's
	 * initial value fill it, so row positions index it directly.
	 */
	private List<ShareRecordBean> deviceShareRecordList = new ArrayList<ShareRecordBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_record);

		// 获取Title
		TextView mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText("分享记录");

		ImageView iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
		iv_top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();		
			}
		});

		// Must be present, since the later code and every network call dereference it without a
		// null check.
		mDevice = (DeviceListBean) getIntent().getSerializableExtra("device");
		

		iv_top_share = (ImageView) findViewById(R.id.iv_top_add);
		iv_top_share.setVisibility(View.VISIBLE);
		iv_top_share.setImageResource(R.mipmap.top_add);
		// 跳转到分享界面
		iv_top_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShareRecordActivity.this, ShareDeviceActivity.class);
				intent.putExtra("device", mDevice);
				startActivity(intent);
			}
		});

		tv_share_record = (TextView) findViewById(R.id.tv_share_record);

		netUtils = new NetUtils(this);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Runs before the record views below are looked up; the fetch is asynchronous, so its
		// result only reaches those views through the handler afterwards.
		getdata();

		tv_share_record_name = (TextView) findViewById(R.id.tv_share_record_name);
		tv_share_record_num = (TextView) findViewById(R.id.tv_share_record_num);
		iv_share_record = (ImageView) findViewById(R.id.iv_share_record);

		lv_share_record = (ListSlideDeleteView) findViewById(R.id.lv_share_record);
		Button bt_share_record_permissions = (Button) findViewById(R.id.bt_share_record_permissions);

		// 权限管理
		bt_share_record_permissions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShareRecordActivity.this, SharePerActivity.class);
				intent.putExtra("device", mDevice);
				startActivity(intent);
			}
		});

		String s = mDevice.getLinked().getId();
		// 判断昵称是否为空
		if (mDevice.getCustomize().getName() != null) {
			tv_share_record_name.setText(mDevice.getCustomize().getName());
		} else {
			// With no nickname, the label is built from the linked id's first two and last four
			// characters, e.g. "ABCDEFGH" gives "AB-EFGH". This expects an id of at least four
			// characters.
			tv_share_record_name.setText(s.substring(0, 2) + "-" + s.substring(s.length() - 4));
		}
		iv_share_record.setImageResource(R.mipmap.y1);

		lv_share_record.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The expiry is compared against currentTimeMillis, so it is treated as an
				// epoch-millisecond time. An expired share only shows a toast instead of opening
				// its details.
				if ((deviceShareRecordList.get(position).getExpires() - System.currentTimeMillis()) < 0) {
					ToastUtil.showShort(ShareRecordActivity.this, "该分享已失效");
				} else {
					Intent intent = new Intent(ShareRecordActivity.this, ShareDetailsActivity.class);
					intent.putExtra("shareId", deviceShareRecordList.get(position).getId());
					intent.putExtra("mDevice", mDevice);
					startActivity(intent);
				}
			}
		});

	}

	// 当界面重新展示的时候，获取数据
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so opening the screen issues two fetches; returning from
		// the share or permission screens refreshes the list.
		getdata();
	}

	/**
	 * The handler is created in a field initializer, so it binds to the thread that builds the
	 * activity. Message 0 carries a ShareRecordBean array, 1 carries the removed row index and 2
	 * signals a failed delete.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				ShareRecordBean[] shareRecordBeen = (ShareRecordBean[]) msg.obj;
				deviceShareRecordList.clear();
				// A null array leaves the list cleared but the views and adapter untouched.
				if (shareRecordBeen != null) {
					if (shareRecordBeen.length > 0) {
						// 将异步获取到的分享对象赋值给实例化的分享集合对象
						for (ShareRecordBean bean : shareRecordBeen) {
							deviceShareRecordList.add(bean);
						}
						tv_share_record.setVisibility(View.GONE);
						tv_share_record_num.setText("分享了" + shareRecordBeen.length + "次");
						mAdapter = new Adapter();
						lv_share_record.setAdapter(mAdapter);
					} else {
						// The list was cleared above, so an adapter still attached must drop its rows.
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						tv_share_record.setVisibility(View.VISIBLE);
						tv_share_record_num.setText("分享了0次");
					}
				}

			} else if (msg.what == 1) {
				// The index comes from getDelete's position, so it refers to the list as it was
				// when delete was tapped.
				int i = (Integer) msg.obj;
				ToastUtil.showShort(ShareRecordActivity.this, "删除成功");
				deviceShareRecordList.remove(i);
				// Closes the swiped row before the data change, so the row does not stay open
				// while the rows shift.
				lv_share_record.slideBack();
				mAdapter.notifyDataSetChanged();
				tv_share_record_num.setText("分享次数：" + deviceShareRecordList.size() + "次");
			} else if (msg.what == 2) {
				ToastUtil.showShort(ShareRecordActivity.this, "删除失败，请重试");
			}
		}
	};

	// 联网获取分享数据
	private void getdata() {

		if (!netUtils.isNetworkConnected()) {
			Toast.makeText(ShareRecordActivity.this, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
		} else {
			new Thread() {
				public void run() {
					super.run();
					
					String s = netUtils.doGet(UrlUtils.DEVICE_LIST_ALL + "/" + mDevice.getId() + "/shareLinks");
					// 判断从网络获取到的json串是否为空串
					if (!s.equals("")) {
						Gson gson = new Gson();
						// 将json串流转换为分享对象
						ShareRecordBean[] shareRecordBeen = gson.fromJson(s, ShareRecordBean[].class);
						// obtainMessage hands the array to the main thread, where all list and
						// view changes happen.
						handler.obtainMessage(0, shareRecordBeen).sendToTarget();
					}
				};
			}.start();
		}
	}

	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return deviceShareRecordList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceShareRecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.share_list_item, null);
				viewHolder.tv_share_list_name = (TextView) convertView.findViewById(R.id.tv_share_list_name);
				viewHolder.tv_share_list_state = (TextView) convertView.findViewById(R.id.tv_share_list_state);
				viewHolder.tv_share_delete = (TextView) convertView.findViewById(R.id.tv_share_delete);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.tv_share_list_name.setText(deviceShareRecordList.get(position).getName());
			long expiresTime = deviceShareRecordList.get(position).getExpires();
			long nowTime = System.currentTimeMillis();
			// Milliseconds until expiry; a negative value marks the share as expired.
			long time = expiresTime - nowTime;
			if (time < 0) {
				viewHolder.tv_share_list_state.setText("已经失效");
				viewHolder.tv_share_list_state.setTextColor(getResources().getColor(R.color.red));
			} else {
				viewHolder.tv_share_list_state.setTextColor(getResources().getColor(R.color.text_color_666666));
				// 计算剩余天数
				long days = time / 1000 / 60 / 60 / 24;
				if (days < 1) {
					if ((time / 1000 / 60 / 60) < 1) {
						viewHolder.tv_share_list_state.setText("还剩" + (int) (time / 1000 / 60) + "分钟失效");
					} else {
						viewHolder.tv_share_list_state.setText("还剩" + (int) (time / 1000 / 60 / 60) + "小时失效");
					}
				} else {
					viewHolder.tv_share_list_state.setText("还剩" + (int) days + "天失效");
				}
			}

			// The listener is set again on every bind, because recycled views would otherwise keep
			// the position of an earlier row.
			viewHolder.tv_share_delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getDelete(position);
				}
			});

			return convertView;
		}
	}

	// 使用 ViewHolder重复利用已经inflate好的View
	class ViewHolder {

		TextView tv_share_list_name;
		TextView tv_share_list_state;
		TextView tv_share_delete; 
	}

	// 删除对象分享信息
	private void getDelete(final int position) {
		// Read on the main thread, which alone changes the list.
		final String id = deviceShareRecordList.get(position).getId();

		new Thread() {
			public void run() {
				super.run();
				
				// getHead is called with the DELETE method and returns a status code. Only 200
				// counts as success; any other code produces message 2.
				if (netUtils.getHead(UrlUtils.DEVICE_LIST_ALL + "/shares/"+id, "DELETE") == 200) {
					
					handler.obtainMessage(1, position).sendToTarget();
				}else {
					handler.obtainMessage(2).sendToTarget();
				}
			};
		}.start();
	}
}
