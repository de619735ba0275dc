/*
 * Shows photos found for the "search_key" intent extra in a pull-to-refresh grid, fetched a page
 * at a time through RPCClient. queryPhoto records the page and sends the request. The reply
 * arrives in onRequest, which moves to the UI thread, replaces the list for page 1 or appends
 * later pages, then rebinds through updateAdapter. Tapping a photo stores the lists on the
 * application object and opens VoteActivity, whose result codes trigger a reload, a redraw or a
 * page sync.
 */
package com.arcsoft.show.display;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.camera365.BaseActivity;
import com.arcsoft.show.Common;
import com.arcsoft.show.Config;
import com.arcsoft.show.MyApplication;
import com.arcsoft.show.R;
import com.arcsoft.show.Utils;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.GetPhotoParam;
import com.arcsoft.show.server.data.GetPhotoRes;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.widget.PullToRefreshBase;
import com.arcsoft.show.widget.PullToRefreshGridView;

import java.util.List;

public class SearchActivity extends BaseActivity implements RPCClient.OnRequestListener, OnPhotoSelectListener {
	private String mVersionName;
	private PullToRefreshGridView mGridView;
	/**
	 * Set by refreshGridViewItems and cleared by a photo reply, or by queryPhoto when offline.
	 * Pull-to-refresh and load-more call queryPhoto directly and skip this guard.
	 */
	private volatile boolean mIsRefreshingGridViewItems = false;
	private List<PhotoInfo> mPhotos;
	private HotAdapter mAdapter;
	private RemoteImageCache mRemoteImageCache;
	
	/**
	 * The 1-based page of the latest request, set before its reply arrives.
	 */
	private int mPageIndex = 1;
	private String mSearchKey;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search);
		
		if (getIntent() != null) {
			mSearchKey = getIntent().getStringExtra("search_key");
		}
		
		initView();
		
		refreshGridViewItems();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mRemoteImageCache != null) {
			mRemoteImageCache.slimCache(Common.CACHE_SIZE_GRID_VIEW_REMAIN);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Still null if no result was ever shown, because updateAdapter creates the cache.
		if (mRemoteImageCache != null) {
			mRemoteImageCache.shutdown();
		}
		
		super.onDestroy();
	}
	
	// Result returned from the vote screen
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Common.REQUEST_VOTE:
			// Delete and login results reload from page 1 and pass the same code back to this
			// screen's caller; a vote only rebinds the current list.
			if (resultCode == Common.RESULT_DELETE) {
				// 刷新
				refreshGridViewItems();
				
				setResult(Common.RESULT_DELETE);
			} else if (resultCode == Common.RESULT_LOGIN) {
				refreshGridViewItems();
				
				setResult(Common.RESULT_LOGIN);
			} else if (resultCode == Common.RESULT_VOTE) {
				updateAdapter();
				
				setResult(Common.RESULT_VOTE);
			} else if (resultCode == Common.RESULT_LOAD_NEXT) {
				// Takes the page count held by the application object, so later loads continue
				// from it.
				syncDataBack();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRequest(final int result, final int requestCode, int requestId, final Object obj) {
		// Posted with runOnUiThread so views and mPhotos are touched only on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (requestCode) {
				case RequestCode.GET_PHOTO:
					mIsRefreshingGridViewItems = false;
					
					if (mGridView.isRefreshing()) {
						mGridView.onRefreshComplete();
					}
					
					if (result != ErrorCode.REQUEST_SUCCESS) {
						// A failed further page is not held, so it is asked for again.
						if (mPageIndex > 1) {
							mPageIndex--;
						}
						Toast.makeText(SearchActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
					} else {
						GetPhotoRes res = (GetPhotoRes)obj;
						res.URLDecode();
						
						// An empty first page still replaces the list, so the grid is emptied as
						// well as toasted.
						if (res.getList().size() == 0 && mPageIndex == 1) {
							Toast.makeText(SearchActivity.this, R.string.no_result, Toast.LENGTH_SHORT).show();
						}
						
						if (mPageIndex == 1) {
							mPhotos = res.getList();
						} else {
							// Appending relies on mPhotos having been set by an earlier page-1
							// reply.
							mPhotos.addAll(res.getList());
						}
						
						updateAdapter();
					}
					
					break;
				}			
			}
		});
	}
	
	@Override
	public void onCameraSelected() {
	}
	
	@Override
	public void onPhotoSelected(boolean bMyPhoto, final List<PhotoInfo> list1, final List<PhotoInfo> list2, int index) {
		// 要传递的数据先进行缓存
		((MyApplication)getApplication()).setMyPhotos(list1);
		((MyApplication)getApplication()).setWeeklyPhotos(list2);
		
		// The page count, search flag and key travel with the index so the vote screen has the
		// search context.
		Intent intent = new Intent(SearchActivity.this, VoteActivity.class);
		intent.putExtra("index", index);
		intent.putExtra("is_my_photos", bMyPhoto);
		intent.putExtra("is_my_pageCount", mPageIndex);
		intent.putExtra("is_from_search", true);
		intent.putExtra("search_key", mSearchKey);
		SearchActivity.this.startActivityForResult(intent, Common.REQUEST_VOTE);
	}
	
	@Override
	public void onHeaderClicked() {
	}
	
	@Override
	public void onPKClicked() {
	}
	
	private void initView() {
		TextView title = (TextView)findViewById(R.id.title);
		if (title != null) {
			title.setText(R.string.search_result);
		}
		
		TextView btnBack = (TextView)findViewById(R.id.btn_back);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}
			});
		}
		
		int spacing = (int) getResources().getDimension(R.dimen.spacing_search_photos);
		
		mGridView = (PullToRefreshGridView)findViewById(R.id.search_grid);
		mGridView.getRefreshableView().setNumColumns(Common.COLUMN_SEARCH_PHOTOS);
		mGridView.getRefreshableView().setHorizontalSpacing(spacing);
		mGridView.getRefreshableView().setVerticalSpacing(spacing);
		mGridView.getRefreshableView().setGravity(Gravity.CENTER);
		// Before Jelly Bean the grid gets explicit padding of one spacing on the top and sides.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
			mGridView.getRefreshableView().setPadding(spacing, spacing, spacing, 0);
		}
		
		mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				queryPhoto(1);
			}
		});
		
		mGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Load the next page only when the current pages are full
				if (mAdapter.getCount() == mPageIndex * Common.PAGE_SIZE2) {
					// PAGE_SIZE2 is also the page size queryPhoto requests, so N full pages total
					// N × PAGE_SIZE2.
					mGridView.setLoadingMore();
					
					// queryPhoto stores the next index once it sends the request.
					queryPhoto(mPageIndex + 1);
				}
			}
		});
		
		mGridView.setRefreshing();
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails the name stays null and requests go out without a version.
			mVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	private void refreshGridViewItems() {
		if (!mIsRefreshingGridViewItems) {
			mIsRefreshingGridViewItems = true;
			
			mGridView.setRefreshing();
			queryPhoto(1);
		}
	}
	
	private void queryPhoto(int pageIndex) {
		if (!Utils.isNetworkConnect(this)) {
			Toast.makeText(this, R.string.err_network, Toast.LENGTH_SHORT).show();
			// No reply will come to clear a pending reload.
			mIsRefreshingGridViewItems = false;
				
			if (mGridView.isRefreshing()) {
				mGridView.onRefreshComplete();
			}
		} else {
			if (pageIndex == 1) {
				mGridView.setRefreshing();
			} else {
				mGridView.setLoadingMore();
			}
			
			// Stored before sending, so onRequest can tell from it whether to replace or append.
			mPageIndex = pageIndex;
			
			GetPhotoParam param = new GetPhotoParam();
			
			// An empty or missing key is left off the request.
			if (mSearchKey != null && mSearchKey.length() > 0) {
				param.setKey(mSearchKey);
			}
			
			param.setUserid(Config.getInstance().getUserId());
			param.setPageindex(pageIndex);
			param.setPagesize(Common.PAGE_SIZE2);
			
			if (mVersionName != null) {
				param.setVersion(mVersionName);
			}
			
			RPCClient.getInstance().getPhoto(param, this);
		}
	}
	
	private void updateAdapter() {
		if (mRemoteImageCache == null) {
			// Created with the first data, which is why onPause and onDestroy check for null.
			mRemoteImageCache = new RemoteImageCache(SearchActivity.this, 1, Common.SERVER_CACHE_DIR, Common.CACHE_SIZE_DISPLAY);
		}
		
		if (mAdapter == null) {
			mAdapter = new HotAdapter(SearchActivity.this, mPhotos, SearchActivity.this);
			mAdapter.setRemoteImageCache(mRemoteImageCache);
			mGridView.getRefreshableView().setAdapter(mAdapter);
		} else {
			mAdapter.setData(mPhotos);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void syncDataBack() {
		int pageCount = ((MyApplication)getApplication()).getPageCount();
		// Zero means no count was stored, so the current page index is kept.
		if (pageCount == 0)
			return;
		
		mPageIndex = pageCount;
		
		updateAdapter();
	}
}
