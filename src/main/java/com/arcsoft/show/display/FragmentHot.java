/*
 * Shows a pull-to-refresh grid of hot photos, loaded from the server in pages of 33. onCreateView
 * builds the grid and asks for page 1. queryPhoto records the page and sends the request, and
 * onRequest handles the reply on the UI thread: page 1 replaces mPhotos, later pages are appended,
 * and updateAdapter redraws the grid. Pulling the grid down reloads page 1, and reaching the last
 * item asks for the next page only when every page so far came back full. The image cache is
 * trimmed when the fragment pauses or is hidden, and it is shut down when the fragment is
 * destroyed.
 */
package com.arcsoft.show.display;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.arcsoft.show.Common;
import com.arcsoft.show.Config;
import com.arcsoft.show.MyApplication;
import com.arcsoft.show.R;
import com.arcsoft.show.Utils;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.GetHotPhotoParam;
import com.arcsoft.show.server.data.GetHotPhotoRes;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.widget.PullToRefreshBase;
import com.arcsoft.show.widget.PullToRefreshGridView;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class FragmentHot extends Fragment implements RPCClient.OnRequestListener,
	OnPhotoSelectListener
{
	/**
	 * Sent as the page size, and also used by the last-item check to tell whether the pages so far
	 * were full.
	 */
	private static final int ITEMS_PER_REQUEST = 33;
	private PullToRefreshGridView mGridView;
	private HotAdapter mAdapter;
	/**
	 * Set only by refreshGridViewItems and cleared when a hot-photo response arrives or no request
	 * can be sent, so at most one such first-page reload is pending.
	 */
	private volatile boolean mIsRefreshingGridViewItems = false;
	/**
	 * Created lazily in updateAdapter, so onPause, onDestroy and setUserVisibleHint all check it
	 * for null.
	 */
	private RemoteImageCache mRemoteImageCache;
	/**
	 * Page of the request most recently sent; onRequest compares it to 1 to choose between
	 * replacing and appending the list.
	 */
	private int mPageIndex = 1;
	/**
	 * Null until the first successful response. The same list object is given to the adapter and
	 * to the application.
	 */
	private List<PhotoInfo> mPhotos;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater
			.inflate(R.layout.fragment_hot, container, false);
		initView(view);
		// This runs after initView because refreshGridViewItems and queryPhoto use mGridView.
		refreshGridViewItems();
		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

 	@Override
	public void onPause()
	{
		super.onPause();
		
	 	if(null != mRemoteImageCache)
		{
	 		mRemoteImageCache.slimCache(Common.CACHE_SIZE_GRID_VIEW_REMAIN);
		}
	}

 	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		if(null != mRemoteImageCache)
		{
			mRemoteImageCache.shutdown();
		}
		
		super.onDestroy();
	}
 	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		
		// Without an attached activity, neither the scroll reset nor the analytics event happens,
		// but the cache is still trimmed below.
		if(null != getActivity())
		{
			if(!isVisibleToUser)
			{
				if(null != mGridView)
				{
					// A hidden grid scrolls back to the top, so it opens at the first photo when
					// shown again.
					mGridView.getRefreshableView().setSelection(0);
				}
			}
			else
			{
				FlurryAgent.logEvent("ShowHot_V3.1");
			}
		}
		
		if(!isVisibleToUser)
		{
			if(mRemoteImageCache != null)
			{
				mRemoteImageCache.slimCache(Common.CACHE_SIZE_GRID_VIEW_REMAIN);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case Common.REQUEST_VOTE:
			case Common.REQUEST_SEARCH:
			{
				// A deleted photo changes the list itself, so it is reloaded from page 1; a vote
				// only redraws the photos already held.
				if(resultCode == Common.RESULT_DELETE)
				{
					refreshGridViewItems();
				}
				else if(Common.RESULT_VOTE == resultCode)
				{
					updateAdapter();
				}
				break;
			}
		}
	}
	
	@Override
	public void onRequest(int result, int requestCode, int requestID,
		Object data)
	{
		// A response that arrives while the fragment is detached is dropped. Otherwise it is
		// handled on the UI thread, because it touches the grid and mPhotos.
		if(getActivity() != null)
		{
			final int resultFinal = result;
			final int requestCodeFinal = requestCode;
			final Object dataFinal = data;
			
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					switch(requestCodeFinal)
					{
						case RequestCode.GET_HOT_PHOTO:
						{
							// Clearing the flag lets a later refreshGridViewItems send a new
							// page-1 request.
							mIsRefreshingGridViewItems = false;
							
							if(mGridView.isRefreshing())
							{
								mGridView.onRefreshComplete();
							}
							
							if(resultFinal == ErrorCode.REQUEST_SUCCESS) 
							{
								GetHotPhotoRes res = (GetHotPhotoRes)dataFinal;
								res.URLDecode();
								
								// Replacing the list on page 1 drops all earlier pages, so
								// pull-to-refresh starts the list over.
								if(mPageIndex == 1)
								{
									mPhotos = res.getList();
								}
								else
								{
									mPhotos.addAll(res.getList());
								}
								
								updateAdapter();
								
								((MyApplication)getActivity().getApplication()).setHotPhotosForSync(mPhotos);
							}
							else
							{
								// A failed further page is not held, so it is asked for again.
								if(mPageIndex > 1)
								{
									mPageIndex--;
								}
								Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT)
									.show();
							}
							break;
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onPhotoSelected(boolean bMyPhoto, List<PhotoInfo> myPhotos,
		List<PhotoInfo> weeklyPhotos, int index)
	{
		if(getActivity() != null)
		{
			((MyApplication)getActivity().getApplication()).setMyPhotos(myPhotos);
			((MyApplication)getActivity().getApplication()).setWeeklyPhotos(weeklyPhotos);
			
			// Only the index and flags travel in the Intent; the photo lists themselves are stored
			// on the application object just above.
			Intent intent = new Intent(getActivity(), VoteActivity.class);
			intent.putExtra("index", index);
			intent.putExtra("is_my_photos", bMyPhoto);
			intent.putExtra("is_from_search", false);
			getActivity().startActivityForResult(intent,
				Common.REQUEST_VOTE);
		} 
	}
	
	@Override
	public void onCameraSelected()
	{ 
	}
	
	@Override
	public void onHeaderClicked()
	{ 
	}

	@Override
	public void onPKClicked()
	{ 
	}
	
	private void initView(View view)
	{
		initGridView(view);
	}
	
	private void initGridView(View rootView)
	{
		if(null != rootView)
		{
			int spacing = (int)getResources().getDimension(R.dimen.spacing_hot_photos);
			
			
			mGridView = (PullToRefreshGridView)rootView.findViewById(R.id.hot_grid);
			mGridView.getRefreshableView().setNumColumns(Common.COLUMN_HOT_PHOTOS);
			mGridView.getRefreshableView().setHorizontalSpacing(spacing);
			mGridView.getRefreshableView().setVerticalSpacing(spacing);
			mGridView.getRefreshableView().setGravity(Gravity.CENTER);
			
			// On SDK levels below Jelly Bean, padding matching the item spacing is added on the
			// top and sides.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				mGridView.getRefreshableView().setPadding(spacing, spacing, spacing, 0);
			}
			
			mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					// A pull refresh goes straight to queryPhoto, bypassing the
					// mIsRefreshingGridViewItems guard.
					queryPhoto(1);
				}
			});
			
			mGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
			{
				@Override
				public void onLastItemVisible()
				{
					// a full last page means there may be more to load
					if(mAdapter.getCount() == mPageIndex * ITEMS_PER_REQUEST)
					{
						mGridView.setLoadingMore();
						// queryPhoto stores the next index once it sends the request. With 33 per
						// page, 66 items after page 2 requests page 3; 53 items means the last
						// page was short, so loading stops.
						queryPhoto(mPageIndex + 1);
					}
				}
			});
			
			mGridView.setOnFlingListener(new PullToRefreshBase.OnFlingListener()
			{
				@Override
				public void onFling(boolean bUp)
				{
					
				}
			});
			
			mGridView.setRefreshing();
			
			// A view made again for the kept fragment shows the photos already loaded.
			if(null != mAdapter)
			{
				// An adapter that already exists is attached again, because updateAdapter only
				// attaches the adapter when it first creates it.
				mGridView.getRefreshableView().setAdapter(mAdapter);
			}
		}
	}
	
	private void refreshGridViewItems()
	{
		// While a page-1 reload is still pending, further calls (for example, after a delete) are
		// ignored.
		if(!mIsRefreshingGridViewItems)
		{
			mIsRefreshingGridViewItems = true;
			mGridView.setRefreshing();
			queryPhoto(1);
		}
	}
	
	private void queryPhoto(int index)
	{
		// Without a network only the indicator and a pending reload are closed; mPageIndex stays
		// unchanged, so the next attempt reuses the same page.
		if(!Utils.isNetworkConnect(getActivity()))
		{
			Toast.makeText(getActivity(), R.string.err_network,
				Toast.LENGTH_SHORT).show();
			mIsRefreshingGridViewItems = false;
			
			if(mGridView.isRefreshing())
			{
				mGridView.onRefreshComplete();
			}
		}
		else
		{
			// Page 1 shows the refresh indicator; later pages show the load-more footer instead.
			if(1 == index)
			{
				mGridView.setRefreshing();
			}
			else
			{
				mGridView.setLoadingMore();
			}
			
			// The page is stored before the reply arrives, so onRequest and the last-item check
			// see the page in flight. A failed further page lowers it again.
			mPageIndex = index;
			
			GetHotPhotoParam param = new GetHotPhotoParam();
			param.setUserid(Config.getInstance().getUserId());
			param.setPageindex(index);
			param.setPagesize(ITEMS_PER_REQUEST);
			// The reply comes back through onRequest, since this fragment is passed as the
			// listener.
			RPCClient.getInstance().getHotPhoto(param, this);
		}
	}
	
	private void updateAdapter()
	{
		if(null == mRemoteImageCache)
		{
			// Built on the first data arrival, and kept until onDestroy shuts it down.
			mRemoteImageCache = new RemoteImageCache(getActivity(), 1, 
				Common.SERVER_CACHE_DIR, Common.CACHE_SIZE_DISPLAY);
		}
		
		if(null == mAdapter)
		{
			// The first successful load creates the adapter and attaches it to the grid.
			mAdapter = new HotAdapter(getActivity(), mPhotos, this);
			mAdapter.setRemoteImageCache(mRemoteImageCache);
			mGridView.getRefreshableView().setAdapter(mAdapter);
		}
		else
		{
			// Later loads hand the current list to the adapter and ask the grid to redraw.
			mAdapter.setData(mPhotos);
			mAdapter.notifyDataSetChanged();
		}
	}
}
