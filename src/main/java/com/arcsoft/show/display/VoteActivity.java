/*
 * Shows a swipeable pager of photos, one per page, and lets the user vote on, delete,
 * administratively delete or share the current one. The pages are one leading photo taken from the
 * application's my-photos list followed by the weekly list, or, when the intent carries a photo
 * id, one photo fetched by id. Swiping near or past the end requests the next weekly page. Every
 * server reply arrives through onRequest, which moves to the UI thread before it changes lists,
 * counters and buttons. Results go back to the caller through setResult codes, and vote changes
 * are copied into some other in-memory photo lists. Each page is a fragment that loads its image
 * through a shared remote image cache and frees its bitmap shortly after it pauses.
 */
package com.arcsoft.show.display;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.show.BaseActivity;
import com.arcsoft.show.Common;
import com.arcsoft.show.Config;
import com.arcsoft.show.MyApplication;
import com.arcsoft.show.R;
import com.arcsoft.show.ShareTo;
import com.arcsoft.show.SignInActivity;
import com.arcsoft.show.Utils;
import com.arcsoft.show.cache.ImageCacheListener;
import com.arcsoft.show.cache.ImageInfo;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.AdminDeletePhotoParam;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.DeletePhotoParam;
import com.arcsoft.show.server.data.GetPhotoByIDParam;
import com.arcsoft.show.server.data.GetPhotoByIDRes;
import com.arcsoft.show.server.data.GetPhotoParam;
import com.arcsoft.show.server.data.GetPhotoRes;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.server.data.VotePhotoParam;
import com.arcsoft.show.server.data.VotePhotoRes;
import com.arcsoft.show.sns.Share;
import com.arcsoft.show.sns.ShareOauthListener;
import com.arcsoft.show.sns.api.Util;
import com.arcsoft.show.utils.BitmapUtils;
import com.arcsoft.show.utils.LogUtils;
import com.arcsoft.show.utils.MD5Utils;
import com.arcsoft.show.utils.PxDpTransformer;
import com.arcsoft.show.view.AlbumViewPager;
import com.arcsoft.show.view.ImageViewer;
import com.arcsoft.show.view.UserHintShower;
import com.flurry.android.FlurryAgent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VoteActivity extends BaseActivity implements RPCClient.OnRequestListener,
        ViewPager.OnPageChangeListener, ShareOauthListener {
	/**
	 * Starting edge passed to BitmapUtils.scaleImage for the share thumbnail; getThumbDataInternal
	 * shrinks it by a quarter each time the PNG comes out larger than 32 KB.
	 */
	private static final int THUMB_SIZE = 192;

	/**
	 * Lowest value of mIWXAPI.getWXAppSupportAPI() at which the friends button sends to scene 1;
	 * below it a not-supported tip is shown instead.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	private static final String LOG_TAG = VoteActivity.class.getSimpleName();

	private AlbumViewPager mViewPager;

	private int mRequestId;

	/**
	 * Pages shown before the weekly list. Each setData call appends only the first photo of
	 * mMyPhotos, so it normally holds zero or one item, and pager positions below its size map
	 * here.
	 */
	private ArrayList<PhotoInfo> mDisplayMyPhotos = new ArrayList<PhotoInfo>();
	private List<PhotoInfo> mMyPhotos;
	/**
	 * Pages that follow mDisplayMyPhotos, found at pager position minus mDisplayMyPhotos.size().
	 * The list is handed over by the application in setData and grown by GET_PHOTO replies.
	 */
	private List<PhotoInfo> mWeeklyPhotos;

	private Button mBtnDelete;
	private Button mBtnVote;
	private Button mBtnSupport;
	private TextView mTxtLoadNext;
	private TextView mTxtName;
	private PhotoInfo mCurrentPhoto;
	private Button mBtnAdminDelete;
	private VotePagerAdapter mAdapter;
	private Share mShare;
	private IWXAPI mIWXAPI;
	private PopupWindow pop;
	/**
	 * Managed dialog ids for showDialog and removeDialog, built in onCreateDialog; the
	 * authorization progress dialog uses the bare id 17 instead.
	 */
	private final int DIALOG_DELETEING = 1;
	private final int EXIT_EDIT_DELETE = 2;
	private final int DIALOG_GET_PHOTO_BY_ID = 3;
	private final int ADMIN_DELETE = 4;
	/**
	 * Sent as the is_from_vote extra with every ShareTo launch.
	 */
	private final boolean VOTE_ACTIVITY = true;
	/**
	 * Path of the JPEG written by saveTempFile; canShare sets it, and the share targets read it as
	 * coverpath or as the thumbnail source.
	 */
	private String mTempFileName;
	/**
	 * True from a vote click until its reply is handled; while it is set the vote button ignores
	 * clicks, so only one vote request is in flight.
	 */
	private boolean mIsVoting = false;
	/**
	 * Pager position of the photo being voted on, or -1. The VOTE_PHOTO reply is ignored while it
	 * is -1, and a recorded vote resets it to -1.
	 */
	private int mIndexVoting = -1;
	private PhotoInfo mPhotoVoting;
	/**
	 * True when the start index from the intent already counts the leading photos; false makes
	 * setData shift the index past mDisplayMyPhotos.
	 */
	private boolean mIsMyPhotos = false;
	/**
	 * Size of mDisplayMyPhotos when setData ran; syncVote uses it as the boundary between the two
	 * lists.
	 */
	private int mMyPhotosCount = 0;
	/**
	 * Number of pager pages, the sum of both lists. getCount returns it and every position check
	 * compares against it, so it must grow whenever mWeeklyPhotos grows.
	 */
	private int mTotalCount = 0;
	/**
	 * Last weekly page loaded so far; loadNext asks for the one after it, and 0 turns paging off.
	 */
	private int mPageCount; // 本周下一页用
	/**
	 * Display density, used to turn a progress value into the progress bar height in pixels.
	 */
	private float mScale;
	/**
	 * Result reported to the caller. RESULT_DELETE is set regardless of what is already there,
	 * RESULT_LOGIN replaces anything but delete, RESULT_LOAD_NEXT only replaces what is neither,
	 * and RESULT_VOTE is set only while the value is still 0.
	 */
	private int mResultCode = 0;

	/**
	 * Set while a next-page request is outstanding, so further swipes don't start a second one;
	 * every GET_PHOTO reply clears it.
	 */
	private boolean mIsLoadingNext = false;
	/**
	 * Set once a next-page reply comes back empty; after that the last page shows the last_pic
	 * toast instead of loading.
	 */
	private boolean mIsEnd = false;

	private String mVersionName; // 版本相关

	/**
	 * Each edge toast keeps the time it was last shown, so onPageScrolled shows it at most once
	 * per second.
	 */
	private Toast mToastFirstPic = null;
	private long mToastFirstPicShowTime = 0;
	private Toast mToastLastPic = null;
	private long mToastLastPicShowTime = 0;

	private int mLastScrollState; // 上一次的滚动动作

	/**
	 * Shared by every pager fragment; created in initView, trimmed in onPause and shut down in
	 * onDestroy.
	 */
	private RemoteImageCache mRemoteImageCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a network the activity shows the error and closes before any layout or cache
		// exists, which is why onPause and onDestroy null-check the cache.
		if (!Utils.isNetworkConnect(this)) {
			Utils.showError(this, ErrorCode.NETWORK_ERROR);
			finish();
			return;
		}
		setContentView(R.layout.vote);
		// Shows the usage hint when Config reports it is due: a translucent overlay with the
		// img_vote image pinned to the bottom left, 50 dp above the bottom edge.
		if (Config.getInstance().needShow("FavoriteActivity", true)) {
			UserHintShower userHintShower = new UserHintShower(
					VoteActivity.this, 0xB2000000);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			layoutParams.bottomMargin = PxDpTransformer.dip2px(
					VoteActivity.this, 50);
			userHintShower.addHintView(R.drawable.img_vote, 0xB2000000,
					layoutParams);
			userHintShower.show();
		}

		// The caller passes the weekly page it has loaded so far; the default 0 means this pager
		// never loads more pages.
		mPageCount = getIntent().getIntExtra("is_my_pageCount", 0);
		PackageInfo packageInfo;
		// The version name goes into next-page requests; if the lookup fails it stays null and
		// loadNext leaves the version unset.
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
			mVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mScale = getResources().getDisplayMetrics().density;
		mShare = Share.getInstance(getApplicationContext());
		// 微信
		mIWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
		// Registers the app with the IWXAPI client before any share request is sent through it.
		mIWXAPI.registerApp("YOUR_WEIXIN_APP_ID");
		// initView must run after setContentView, because it looks up views and, through setData,
		// attaches the adapter.
		initView();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mRemoteImageCache != null) {
			mRemoteImageCache.slimCache(Common.CACHE_SIZE_VOTE_REMAIN);
		}
	}

	@Override
	public void onDestroy() {
		if (mRemoteImageCache != null) {
			mRemoteImageCache.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onRequest(final int rc, final int requestCode,
			final int requestId, final Object obj) {
		// Replies are handled on the UI thread because they touch views and the lists and counters
		// the pager reads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (requestCode) {
				case RequestCode.GET_PHOTO_BY_ID: // 按ID获取图片
					removeDialog(DIALOG_GET_PHOTO_BY_ID);
					// A null reply only closes the progress dialog. A non-success code shows
					// network_error and builds no pages.
					GetPhotoByIDRes getPhotoByIDRes = (GetPhotoByIDRes) obj;
					if (getPhotoByIDRes != null) {
						if (rc == ErrorCode.REQUEST_SUCCESS) {
							PhotoInfo sInfo = new PhotoInfo();
							sInfo.setId(getPhotoByIDRes.getId());
							sInfo.setIsvote(getPhotoByIDRes.getIsvote());
							sInfo.setNickname(getPhotoByIDRes.getNickname());
							sInfo.setPicdetail(getPhotoByIDRes.getPicdetail());
							sInfo.setPicthumb(getPhotoByIDRes.getPicthumb());
							sInfo.setStatus(getPhotoByIDRes.getStatus());
							// The by-id reply carries a numeric user id and vote count, which
							// PhotoInfo stores as strings, so both are converted with
							// String.valueOf.
							sInfo.setUserid(String.valueOf(getPhotoByIDRes
									.getUserid()));
							sInfo.setVotenum(String.valueOf(getPhotoByIDRes
									.getVotenum()));
							// The fetched photo becomes the only my-photo, and mIsMyPhotos is
							// forced true so setData opens it at position 0 without shifting.
							mMyPhotos = new ArrayList<PhotoInfo>();
							mMyPhotos.add(sInfo);
							mWeeklyPhotos = new ArrayList<PhotoInfo>();
							mIsMyPhotos = true;

							setData(0);

						} else {
							Toast.makeText(VoteActivity.this,
									R.string.network_error, Toast.LENGTH_SHORT)
									.show();
						}
					}
					break;
				case RequestCode.DELETE_PHOTO: // 删除图片
				case RequestCode.ADMIN_DELETE_PHOTO: // 管理员删除图片
					removeDialog(DIALOG_DELETEING);
					// Success and code -551 both fall through to report RESULT_DELETE and close
					// the screen. Token or app-key errors clear the stored user info, and any
					// other code shows delete_failed; both of these stay on this screen.
					if (rc == ErrorCode.REQUEST_SUCCESS) {
						Toast.makeText(VoteActivity.this,
								getString(R.string.delete_success),
								Toast.LENGTH_SHORT).show();
					} else {
						if (rc == -551) {
							Toast.makeText(VoteActivity.this,
									R.string.delete_error, Toast.LENGTH_SHORT)
									.show();
						} else if (rc == ErrorCode.INVALID_TOKEN || rc == ErrorCode.INVALID_APPKEY) {
							Config.getInstance().removeUserInfo();
							Toast.makeText(VoteActivity.this,
									R.string.access_token_error,
									Toast.LENGTH_SHORT).show();
							break;
						} else {
							Toast.makeText(VoteActivity.this,
									R.string.delete_failed, Toast.LENGTH_SHORT)
									.show();
							break;
						}
					}
					mResultCode = Common.RESULT_DELETE;
					setResult(mResultCode);
					VoteActivity.this.finish();
					break;
				case RequestCode.GET_PHOTO: // 加载下一页
					// A failed page request only clears the loading state and hides the loading
					// text, so a later swipe to the end can try again.
					if (rc != ErrorCode.REQUEST_SUCCESS) {
						mIsLoadingNext = false; // 加载完成
						if (mTxtLoadNext != null) {
							mTxtLoadNext.setVisibility(View.GONE);
						}

						Toast.makeText(VoteActivity.this, R.string.network_error,
								Toast.LENGTH_SHORT).show();
						break;
					}
					GetPhotoRes pRes = (GetPhotoRes) obj;
					// An empty page marks the end of the list; mPageCount is not advanced.
					if (pRes.getList().size() <= 0) { // 下一页已经没有数据
						mIsEnd = true;
						mIsLoadingNext = false; // 加载完成
						if (mTxtLoadNext != null) {
							mTxtLoadNext.setVisibility(View.GONE);
						}
						break;
					}
					// The application's page count is updated too. Example: with 40 pages and a
					// 20-item reply, mPageCount 2 becomes 3, mTotalCount becomes 60 and the new
					// photos take positions 40 to 59.
					mPageCount++;
					mTotalCount += pRes.getList().size();
					int size = mWeeklyPhotos.size();
					mWeeklyPhotos.addAll(size, pRes.getList());
					// The pager checks its page count against the adapter's at each layout.
					mAdapter.notifyDataSetChanged();
					((MyApplication) getApplication())
							.setPageCount(mPageCount);
					// The load is reported to the caller only when no delete or login result is
					// already pending.
					if (mResultCode != Common.RESULT_DELETE
							&& mResultCode != Common.RESULT_LOGIN) {
						mResultCode = Common.RESULT_LOAD_NEXT;
						setResult(mResultCode);
					}
					mIsLoadingNext = false; // 加载完成
					if (mTxtLoadNext != null) {
						mTxtLoadNext.setVisibility(View.GONE);
					}
					break;
				case RequestCode.VOTE_PHOTO: // 投票
					// A reply that arrives when no vote is in progress is ignored, for example
					// after an earlier reply has already reset mIndexVoting.
					if (mPhotoVoting == null || mIndexVoting == -1) {
						break;
					}

					VotePhotoRes res = (VotePhotoRes) obj;
					if (res != null) {
						String voteNum = res.getVotenum();

						// Success and code -549 both fall through to record the vote locally, with
						// -549 showing vote_limit. Every other code, and a null reply, only clears
						// mIsVoting and leaves the photo unchanged.
						if (rc == ErrorCode.REQUEST_SUCCESS) {
							FlurryAgent.logEvent("ShowVote_V3.0");
							Toast.makeText(VoteActivity.this,
									R.string.vote_success, Toast.LENGTH_SHORT)
									.show();
						} else if (rc == -549) {
							Toast.makeText(VoteActivity.this,
									R.string.vote_limit, Toast.LENGTH_SHORT)
									.show();
						} else if (rc == -551) {
							Toast.makeText(VoteActivity.this,
									R.string.delete_error, Toast.LENGTH_SHORT)
									.show();
							mIsVoting = false;
							break;
						} else if (rc == -552) {
							Toast.makeText(VoteActivity.this,
									R.string.delete_max, Toast.LENGTH_SHORT)
									.show();
							mIsVoting = false;
							break;
						} // 账号被清空
						else if (rc == ErrorCode.INVALID_TOKEN || rc == ErrorCode.INVALID_APPKEY) {
							Config.getInstance().removeUserInfo();
							Toast.makeText(VoteActivity.this,
									R.string.access_token_error,
									Toast.LENGTH_SHORT).show();
							mIsVoting = false;
							break;
						} else {
							Toast.makeText(VoteActivity.this,
									R.string.network_error, Toast.LENGTH_SHORT)
									.show();
							mIsVoting = false;
							break;
						}
						// RESULT_VOTE is reported only when no other result has been set.
						if (mResultCode == 0) {
							mResultCode = Common.RESULT_VOTE;
							setResult(mResultCode);
						}
						// voteNum comes from the reply and may be empty; in that case updateVote
						// keeps the photo's existing count.
						updateVote(mPhotoVoting, mIndexVoting, voteNum);
						mIndexVoting = -1;
						mIsVoting = false;
					} else { // no reply, e.g. the server was not reached
						Toast.makeText(VoteActivity.this,
								R.string.network_error, Toast.LENGTH_SHORT)
								.show();
						mIsVoting = false;
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Marks a photo as voted in memory, then passes that to other lists and to the vote button if
	 * the photo is still on screen.
	 */
	private void updateVote(PhotoInfo photoVoting, int indexVoting,
			String voteNum) {
		final PhotoInfo photo = photoVoting;
		final int index = indexVoting;
		if (photo == null || index == -1) {
			return;
		}
		String numValue;
		// Example: a reply with an empty votenum keeps the photo's own count, say "12", while a
		// reply of "13" replaces it.
		if (voteNum == null || voteNum.length() <= 0) {
			numValue = photo.getVotenum();
		} else {
			numValue = voteNum;
		}
		photo.setIsvote("1");
		photo.setVotenum(numValue);
		// A userid that does not parse as an int leaves -2 for the comparison, and the error is
		// only logged.
		int userId = -2; // 用于确保进入else
		try {
			userId = Integer.parseInt(photo.getUserid());
		} catch (Exception e) {
			LogUtils.e(LOG_TAG, e.getMessage());
		}
		// When the voted photo belongs to the signed-in user, syncVote runs on a background thread
		// to update that photo's copy in the other list of this activity.
		if (userId == Config.getInstance().getUserId()) {
			final String numValue2 = numValue;
			new Thread() {
				public void run() {
					syncVote(photo.getId(), index, numValue2);
				}
			}.start();
		}
		final String numValue3 = numValue;
		// When the screen was opened from search (is_from_search), the same photo is also marked
		// in the three app-wide lists on a background thread.
		new Thread() {
			public void run() {
				if (getIntent() != null && // 搜索进来的话，需要自己处理
						getIntent().getBooleanExtra("is_from_search", false)) {
					syncVoteForSelfshow(photo.getId(), numValue3);
				}
			}
		}.start();
		// 比较是否是当前，是的话要改变mBtnVote
		if (mBtnVote != null && mCurrentPhoto != null
				&& mCurrentPhoto.getId() == photo.getId()) {
			mBtnVote.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.show_vote_check, 0, 0, 0);
			mBtnVote.setText(String.format(
					getString(R.string.vote_already_which), photo.getVotenum()));
		}
	}

	/**
	 * 同步另一个数据List中同一图片的投票状态
	 */
	private void syncVote(int id, int index, String voteNum) {
		// 参数不合法 直接退出
		if (index < 0 || index >= mTotalCount) {
			return;
		}
		// Positions outside 0 to mTotalCount-1 are ignored. A position at or past mMyPhotosCount
		// searches mDisplayMyPhotos, and a lower one searches mWeeklyPhotos. Example: with one
		// leading photo, a vote at position 3 searches mDisplayMyPhotos.
		List<PhotoInfo> photos = index >= mMyPhotosCount ? mDisplayMyPhotos
				: mWeeklyPhotos;
		sync(photos, id, voteNum);
	}

	/**
	 * 需要同时更改三个数据List
	 */
	private void syncVoteForSelfshow(int id, String voteNum) {
		// Each of the three lists may be null, which sync skips.
		List<PhotoInfo> photos = ((MyApplication) getApplication())
				.getMyPhotosForSync();
		sync(photos, id, voteNum);
		photos = ((MyApplication) getApplication()).getWeeklyPhotosForSync();
		sync(photos, id, voteNum);
		photos = ((MyApplication) getApplication()).getHotPhotosForSync();
		sync(photos, id, voteNum);
	}

	/**
	 * 将List中第一张ID相同的图片标为已投票
	 */
	private void sync(List<PhotoInfo> photos, int id, String voteNum) {
		if (photos == null) {
			return;
		}
		// Stops at the first photo with a matching id, so later duplicates keep their old state.
		for (int i = 0; i < photos.size(); ++i) {
			PhotoInfo photo = photos.get(i);
			if (photo != null && photo.getId() == id) {
				photo.setIsvote("1");
				photo.setVotenum(voteNum);
				return;
			}
		}
	}

	/**
	 * 获取当前滚动状态
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// Kept so onPageScrolled can tell a finger drag from a settling animation.
		mLastScrollState = state;
	}

	/**
	 * 滚动到最左或最右时提示
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// 第一页时要提示
		if (mLastScrollState == ViewPager.SCROLL_STATE_DRAGGING && position == 0
				&& positionOffsetPixels == 0) { // 只提示一次，状态变化时提示
			// A drag at position 0 with zero pixel offset means the user is pulling past the first
			// page; the toast appears at most once per 1000 ms.
			if (Calendar.getInstance().getTimeInMillis()
					- mToastFirstPicShowTime > 1000) {
				mToastFirstPic = Toast.makeText(this, R.string.first_pic,
						Toast.LENGTH_SHORT);
				mToastFirstPic.show();
				mToastFirstPicShowTime = Calendar.getInstance()
						.getTimeInMillis();
			}
		} // 最后一页时要提示
		else if (mLastScrollState == ViewPager.SCROLL_STATE_DRAGGING && position == mTotalCount - 1
				&& positionOffsetPixels == 0) { // 只提示一次，状态变化时提示
			if (Calendar.getInstance().getTimeInMillis()
					- mToastLastPicShowTime > 1000) {
				// On the last page with paging off (mPageCount 0), or after the end was reached,
				// the last_pic toast is shown. Otherwise the drag starts a next-page load with the
				// loading text visible, throttled the same way.
				if (mPageCount == 0 || mIsEnd) { // 没有下一页可加载
					mToastLastPic = Toast.makeText(this, R.string.last_pic,
							Toast.LENGTH_SHORT);
					mToastLastPic.show();
				} else { // 向下加载新数据
					loadNext(true);
				}
				mToastLastPicShowTime = Calendar.getInstance()
						.getTimeInMillis();
			}
		}
	}

	/**
	 * Calls resetImageState on every ImageViewer under the given view, at any depth.
	 */
	private void resetAllImageViewers(ViewGroup parent) {
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) {
				resetAllImageViewers((ViewGroup) child);
			} else if (child instanceof ImageViewer) {
				((ImageViewer) child).resetImageState();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		LogUtils.d(LOG_TAG, LOG_TAG + "::onPageSelected1");
		// 位置可能超出数据范围，以防万一
		if (position < 0 || position >= mTotalCount) {
			return;
		}
		// Maps the pager position to a photo the same way VotePagerAdapter.getItem does; a
		// position with no photo returns before any button is touched.
		if (position < mDisplayMyPhotos.size()) {
			mCurrentPhoto = mDisplayMyPhotos.get(position);
		} else {
			if (mWeeklyPhotos == null || position - mDisplayMyPhotos.size() < 0
					|| position - mDisplayMyPhotos.size() >= mWeeklyPhotos.size()) {
				return;
			}
			mCurrentPhoto = mWeeklyPhotos.get(position - mDisplayMyPhotos.size());
		}
		// The delete button, vote button and name text all follow mCurrentPhoto, so they are
		// refreshed after it changes.
		updateBtnDelete();
		updateBtnVote();
		updateTxtName();
		LogUtils.d(LOG_TAG, LOG_TAG + "::onPageSelected2");
		resetAllImageViewers(mViewPager);
		// Prefetch: reaching the fifth page from the end starts a load without the loading text.
		// Example: with 40 pages, position 35 triggers it. It fires only on that exact position,
		// so jumping past it skips the prefetch.
		if (position == mTotalCount - 5) {
			loadNext(false);
		}
		// On the last page the loading text appears only if that load is still running.
		if (position == mTotalCount - 1) {
			if (mIsLoadingNext && mTxtLoadNext != null) {
				mTxtLoadNext.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Requests the weekly page after mPageCount. The reply lands in the GET_PHOTO branch of
	 * onRequest, which appends it and clears mIsLoadingNext. Nothing happens while a load is
	 * running, when paging is off, or without a network.
	 */
	private void loadNext(boolean showAnim) {
		if (mIsLoadingNext || mPageCount == 0 ||
				!Utils.isNetworkConnect(VoteActivity.this)) // 网络不通
		{
			return;
		}
		mIsLoadingNext = true; // 加载中，防止多次连续拨动
		if (showAnim) { // 显示“正在加载”提示
			if (mTxtLoadNext != null) {
				mTxtLoadNext.setVisibility(View.VISIBLE);
			}
		}
		FlurryAgent.logEvent("ShowSearch_V3.0");
		GetPhotoParam param = new GetPhotoParam();
		// A screen opened from search requests later pages with the same search key.
		if (getIntent() != null
				&& getIntent().getBooleanExtra("is_from_search", false)) {
			String searchKey = getIntent().getStringExtra("search_key");
			if (searchKey != null && searchKey.length() > 0) {
				param.setKey(searchKey);
			}
		}
		param.setUserid(Config.getInstance().getUserId());
		// Example: after 2 loaded pages this asks for page 3 with PAGE_SIZE2 items.
		param.setPageindex(mPageCount + 1);
		param.setPagesize(Common.PAGE_SIZE2);
		if (mVersionName != null) { // 版本相关
			param.setVersion(mVersionName);
		}
		RPCClient.getInstance().getPhoto(param, this);
	}

	/**
	 * 处理从SignInActivity返回的情况
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A successful sign-in reports RESULT_LOGIN unless a delete is already reported.
		switch (requestCode) {
		case Common.REQUEST_LOGIN:
			if (resultCode == RESULT_OK) {
				Config.getInstance().getUserInfo();
				if (mResultCode != Common.RESULT_DELETE) {
					mResultCode = Common.RESULT_LOGIN;
					setResult(mResultCode);
				}
			}
			break;
		default:
			break;
		}

		// Every result is also passed to Share, which may be waiting on an sns binding started
		// from the share popup.
		if (mShare != null) {
			mShare.onActivityResult(requestCode, resultCode, intent);
		}

	}

	/**
	 * Wires the toolbar buttons, creates the image cache, loads the photos and builds the share
	 * popup. The cache is created before setData because the fragments the adapter creates read
	 * it.
	 */
	private void initView() {
		Button back = (Button) findViewById(R.id.vote_back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// The admin delete button starts hidden.
		mBtnAdminDelete = (Button) findViewById(R.id.vote_admin_delete);
		if (mBtnAdminDelete != null) {
			mBtnAdminDelete.setVisibility(android.view.View.GONE);
			mBtnAdminDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Utils.isNetworkConnect(VoteActivity.this)) {
						Utils.showError(VoteActivity.this, ErrorCode.NETWORK_ERROR);
					} else {
						showDialog(ADMIN_DELETE);
					}
				}
			});
		}
		mBtnDelete = (Button) findViewById(R.id.vote_delete);
		if (mBtnDelete != null) {
			mBtnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Utils.isNetworkConnect(VoteActivity.this)) { // 网络不通
						Utils.showError(VoteActivity.this, ErrorCode.NETWORK_ERROR);
					} else {
						showDialog(EXIT_EDIT_DELETE);
					}
				}
			});
		}
		mTxtName = (TextView) findViewById(R.id.vote_name);
		mBtnVote = (Button) findViewById(R.id.vote);
		if (mBtnVote != null) {
			mBtnVote.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only one vote request at a time; taps are dropped until the reply is
					// handled.
					if (mIsVoting) {
						return;
					}
					if (!Utils.isNetworkConnect(VoteActivity.this)) { // 网络不通
						Utils.showError(VoteActivity.this, ErrorCode.NETWORK_ERROR);
					} else if (!Config.getInstance().isLogin()) { // 未登录
						// When the user is not signed in, SignInActivity opens and no vote is
						// sent; the user taps again after returning.
						Intent intent = new Intent(VoteActivity.this,
								SignInActivity.class);
						startActivityForResult(intent, Common.REQUEST_LOGIN);
					} else if (mCurrentPhoto != null) {
						// A photo already voted on ("1") only gets the vote_limit toast.
						if (mCurrentPhoto.getIsvote().equals("1")) {
							Toast.makeText(VoteActivity.this,
									getString(R.string.vote_limit),
									Toast.LENGTH_SHORT).show();
						} else {
							// The photo and its pager position are saved so the reply updates this
							// photo even if the user has swiped on in the meantime.
							mIsVoting = true;
							mPhotoVoting = mCurrentPhoto;
							if (mViewPager != null) {
								mIndexVoting = mViewPager.getCurrentItem();
							}
							VotePhotoParam param = new VotePhotoParam();
							param.setUserid(Config.getInstance().getUserId());
							param.setAccess_token(Config.getInstance()
									.getUserInfo().mAccessToken);
							param.setId(mCurrentPhoto.getId());
							param.setDevicetoken(Util.getImei(VoteActivity.this)); // 用于校验
							RPCClient.getInstance().votePhoto(param,
									VoteActivity.this);
						}
					}
				}
			});
		}
		mBtnSupport = (Button) findViewById(R.id.support);
		if (mBtnSupport != null) {
			mBtnSupport.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the share popup built at the end of initView.
					pop.showAtLocation(v, Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置
				}
			});
		}
		mTxtLoadNext = (TextView) findViewById(R.id.load_next);

		// One cache instance for all pages, sized by Common.CACHE_SIZE_VOTE.
		mRemoteImageCache = new RemoteImageCache(this, 1,
				Common.SERVER_CACHE_DIR, Common.CACHE_SIZE_VOTE);

		// A photo_id extra switches to single-photo mode: the back button becomes a home button
		// and the photo is fetched by id, and setData runs only once the reply arrives.
		int photoId = getIntent().getIntExtra("photo_id", 0);
		if (photoId != 0) { // 传入了PhotoId时
			back.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_home));
			showDialog(DIALOG_GET_PHOTO_BY_ID);
			GetPhotoByIDParam param = new GetPhotoByIDParam();
			param.setUserid(String.valueOf(Config.getInstance().getUserId()));
			param.setId(String.valueOf(photoId));
			RPCClient.getInstance().getPhotoByID(param, this);
		} else { // 正常情况
			int index = 0;
			if (getIntent() != null) {
				mIsMyPhotos = getIntent().getBooleanExtra("is_my_photos", false);
			}

			if (getIntent() != null) {
				index = getIntent().getIntExtra("index", 0);
			}
			// The my-photos list is taken from the application and cleared there, so the
			// application no longer holds it; setData does the same with the weekly list.
			mMyPhotos = ((MyApplication) getApplication()).getMyPhotos();
			((MyApplication) getApplication()).setMyPhotos(null);

			setData(index);
		}

		// 弹出pop
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.pop_share_to, null);
		// A full-screen, focusable popup, so the back key reaches the key listener on its layout.
		pop = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, false);

		pop.setAnimationStyle(R.style.PopupAnimation);
		pop.setOutsideTouchable(false);
		pop.setFocusable(true);
		pop.update();

		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		// 监听菜单的关闭事件
		layout.setOnKeyListener(new android.view.View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back closes the popup; returning false lets the event continue.
				if (keyCode == KeyEvent.KEYCODE_BACK && pop.isShowing()) {
					pop.dismiss();
				}
				return false;
			}
		});

		RelativeLayout pop_share_to_dimiss = (RelativeLayout) layout
				.findViewById(R.id.pop_share_to_dimiss);
		pop_share_to_dimiss.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {// 触摸popupwindow外部，popupwindow消失
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});

		Button pop_share_cancle = (Button) layout
				.findViewById(R.id.pop_share_cancle);
		pop_share_cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// The four sns buttons follow one flow. canShare writes the temp image. A tag that is not
		// yet bound starts binding with this activity as listener, continued in onOauthComplete,
		// and a bound tag opens ShareTo directly. The popup closes in both cases once the network
		// check passes.
		Button sina = (Button) layout.findViewById(R.id.sina); // 微博
		sina.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (canShare()) {
					if (!Utils.isNetworkConnect(VoteActivity.this)) { // 网络不通
						Utils.showError(VoteActivity.this, ErrorCode.NETWORK_ERROR);
					} else {
						if (!mShare.isSnsBind("sina")) {
							mShare.snsBind(VoteActivity.this, "sina",
									VoteActivity.this);
						} else {
							Intent intent = new Intent(VoteActivity.this,
									ShareTo.class);
							intent.putExtra("is_from_vote", VOTE_ACTIVITY);
							intent.putExtra("photo_id", mCurrentPhoto.getId());
							intent.putExtra("tag", "sina");
							intent.putExtra("coverpath", mTempFileName);
							// A blank nickname is replaced by "Ta" before it goes to ShareTo.
							String name = mCurrentPhoto.getNickname().trim();
							if (name == null || name.length() <= 0
									|| name.equals("")) {
								name = "Ta";
							}
							intent.putExtra("nickname", name);
							intent.putExtra("from_activity", true);
							startActivity(intent);
						}
						pop.dismiss();
					}
				}
			}
		});
		// Same flow as the first sns button, with its own tag.
		Button tencent = (Button) layout.findViewById(R.id.tencent); // 腾讯微博
		tencent.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (canShare()) {
					if (!Utils.isNetworkConnect(VoteActivity.this)) { // 网络不通
						Utils.showError(VoteActivity.this, ErrorCode.NETWORK_ERROR);
					} else {
						if (!mShare.isSnsBind("tencent")) {
							mShare.snsBind(VoteActivity.this,
									"tencent", VoteActivity.this);
						} else {
							Intent intent = new Intent(VoteActivity.this,
									ShareTo.class);
							intent.putExtra("is_from_vote", VOTE_ACTIVITY);
							intent.putExtra("photo_id", mCurrentPhoto.getId());
							intent.putExtra("tag", "tencent");
							intent.putExtra("coverpath", mTempFileName);
							String name = mCurrentPhoto.getNickname().trim();
							if (name == null || name.length() <= 0
									|| name.equals("")) {
								name = "Ta";
							}
							intent.putExtra("nickname", name);
							intent.putExtra("from_activity", true);
							startActivity(intent);
						}
						pop.dismiss();
					}
				}
			}
		});
		// Same flow as the first sns button, with its own tag.
		Button qzone = (Button) layout.findViewById(R.id.qzone); // 空间
		qzone.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (canShare()) {
					if (!Utils.isNetworkConnect(VoteActivity.this)) { // 网络不通
						Utils.showError(VoteActivity.this, ErrorCode.NETWORK_ERROR);
					} else {
						if (!mShare.isSnsBind("qzone")) {
							mShare.snsBind(VoteActivity.this, "qzone",
									VoteActivity.this);
						} else {
							Intent intent = new Intent(VoteActivity.this,
									ShareTo.class);
							intent.putExtra("is_from_vote", VOTE_ACTIVITY);
							intent.putExtra("photo_id", mCurrentPhoto.getId());
							intent.putExtra("tag", "qzone");
							intent.putExtra("coverpath", mTempFileName);
							String name = mCurrentPhoto.getNickname().trim();
							if (name == null || name.length() <= 0
									|| name.equals("")) {
								name = "Ta";
							}
							intent.putExtra("nickname", name);
							intent.putExtra("from_activity", true);
							startActivity(intent);
						}
						pop.dismiss();
					}
				}
			}
		});
		// Same flow as the first sns button, with its own tag.
		Button renren = (Button) layout.findViewById(R.id.renren); // 人人
		renren.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (canShare()) {
					if (!Utils.isNetworkConnect(VoteActivity.this)) {
						Utils.showError(VoteActivity.this, ErrorCode.NETWORK_ERROR);
					} else {
						if (!mShare.isSnsBind("renren")) {
							mShare.snsBind(VoteActivity.this, "renren",
									VoteActivity.this);
						} else {
							Intent intent = new Intent(VoteActivity.this,
									ShareTo.class);
							intent.putExtra("is_from_vote", VOTE_ACTIVITY);
							intent.putExtra("photo_id", mCurrentPhoto.getId());
							intent.putExtra("tag", "renren");
							intent.putExtra("coverpath", mTempFileName);
							String name = mCurrentPhoto.getNickname().trim();
							if (name == null || name.length() <= 0
									|| name.equals("")) {
								name = "Ta";
							}
							intent.putExtra("nickname", name);
							intent.putExtra("from_activity", true);
							startActivity(intent);
						}
						pop.dismiss();
					}
				}
			}
		});
		// Sends to a single friend (scene 0), while the friends button below uses scene 1. A
		// missing or unsupported app gets a tip instead, and the analytics event is logged
		// whenever canShare passes.
		Button weixin = (Button) layout.findViewById(R.id.weixin);
		weixin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (canShare()) {

					if (!mIWXAPI.isWXAppInstalled() || // 没有安装微信
							!mIWXAPI.isWXAppSupportAPI()) { // 安装微信版本不支持
						if (!mIWXAPI.isWXAppInstalled()) {
							Utils.showTipInfo(VoteActivity.this,
									getString(R.string.save_share_weixin_install));
						} else if (!mIWXAPI.isWXAppSupportAPI()) {
							Utils.showTipInfo(VoteActivity.this,
									getString(R.string.save_share_weixin_version));
						}
					} else {
						if (mCurrentPhoto == null) {
							return;
						}
						shareWeixin(0, mCurrentPhoto.getNickname()); // 微信好友参数
						pop.dismiss();
					}
					FlurryAgent.logEvent("ShowWeiXin_V3.0");
				}
			}
		});
		Button friends = (Button) layout.findViewById(R.id.friends);
		friends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (canShare()) {
					if (!mIWXAPI.isWXAppInstalled() || // 未安装微信
							!mIWXAPI.isWXAppSupportAPI()) // 安装微信版本不支持
					{
						if (!mIWXAPI.isWXAppInstalled()) {
							Utils.showTipInfo(VoteActivity.this,
									getString(R.string.save_share_weixin_install));
						} else if (!mIWXAPI.isWXAppSupportAPI()) {
							Utils.showTipInfo(VoteActivity.this,
									getString(R.string.save_share_weixin_version));
						}
					} else {
						// Timeline sharing needs a supported API level of at least
						// TIMELINE_SUPPORTED_VERSION.
						if (mIWXAPI.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
							if (mCurrentPhoto == null) {
								return;
							}
							shareWeixin(1, mCurrentPhoto.getNickname()); // 朋友圈参数
							pop.dismiss();
						} else {
							Utils.showTipInfo(VoteActivity.this,
									getString(R.string.save_share_weixin_timeline_not_support));
						}
					}
					FlurryAgent.logEvent("ShowPengYouQuan_V3.0");
				}
			}
		});
	}

	/**
	 * Builds the pager from mMyPhotos and the application's weekly list, adds to the page counts
	 * and selects the start page. index is a position within the list chosen by mIsMyPhotos.
	 */
	private void setData(int index) {
		if (mMyPhotos != null && mMyPhotos.size() > 0) {
			PhotoInfo photo = mMyPhotos.get(0);
			mDisplayMyPhotos.add(photo);
		}
		// Example: with one leading photo and mIsMyPhotos false, index 3 becomes pager position 4.
		if (!mIsMyPhotos) {
			index += mDisplayMyPhotos.size();
		}
		// The weekly list is taken from the application and cleared there, so the pager and
		// next-page loading work on this activity's reference.
		mWeeklyPhotos = ((MyApplication) getApplication()).getWeeklyPhotos();
		((MyApplication) getApplication()).setWeeklyPhotos(null);
		// mTotalCount is added to rather than set.
		mMyPhotosCount = mDisplayMyPhotos.size();
		mTotalCount += mDisplayMyPhotos.size();
		if (mWeeklyPhotos != null) {
			mTotalCount += mWeeklyPhotos.size();
		}
		if (mIsMyPhotos) {
			if (mDisplayMyPhotos != null && index >= 0
					&& index < mDisplayMyPhotos.size()) {
				mCurrentPhoto = mDisplayMyPhotos.get(index);
			}
		} else {
			if (mWeeklyPhotos != null && index >= 0
					&& index < mWeeklyPhotos.size()) {
				mCurrentPhoto = mWeeklyPhotos.get(index);
			}
		}
		// At position 0 the pager is already on the start page, so onPageSelected would not
		// refresh the buttons; they are updated here directly.
		if (index == 0) {
			updateBtnDelete();
			updateBtnVote();
			updateTxtName();
		}
		mAdapter = new VotePagerAdapter(getSupportFragmentManager());
		mViewPager = (AlbumViewPager) findViewById(R.id.view_pager);
		if (mViewPager != null) {
			mViewPager.setAdapter(mAdapter);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setCurrentItem(index);
			// Keeps one page on each side of the current one alive.
			mViewPager.setOffscreenPageLimit(1);
		}
	}

	/**
	 * Shows delete only when the photo's owner id equals the signed-in user id; a userid that does
	 * not parse leaves -2 for the comparison.
	 */
	private void updateBtnDelete() {
		if (mCurrentPhoto != null) {
			int userId = -2; // 用于确保进入else
			try {
				userId = Integer.parseInt(mCurrentPhoto.getUserid());
			} catch (Exception e) {
				LogUtils.e(LOG_TAG, e.getMessage());
			}
			if (userId == Config.getInstance().getUserId()) {
				mBtnDelete.setVisibility(View.VISIBLE);
			} else {
				mBtnDelete.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Icon and text reflect whether the photo was voted on ("1") and its count; a null or empty
	 * flag leaves the previous look.
	 */
	private void updateBtnVote() {
		if (mCurrentPhoto != null) {
			String isVoted = mCurrentPhoto.getIsvote();
			if (isVoted != null && isVoted.length() != 0 && mBtnVote != null) {
				if (isVoted.equals("1")) {
					mBtnVote.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.show_vote_check, 0, 0, 0);
					mBtnVote.setText(String.format(
							getString(R.string.vote_already_which),
							mCurrentPhoto.getVotenum()));
				} else {
					mBtnVote.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.show_vote, 0, 0, 0);
					mBtnVote.setText(String.format(
							getString(R.string.vote_not_yet_which),
							mCurrentPhoto.getVotenum()));
				}
			}
			// A gone ("-1") or expired ("0") photo hides delete and disables vote and share.
			mBtnVote.setEnabled(true);
			mBtnSupport.setEnabled(true);
			if ("-1".equals(mCurrentPhoto.getStatus()) || "0".equals(mCurrentPhoto.getStatus())) {
				changeBtn();
			}
		}
	}

	/**
	 * Disabled look: delete hidden, the show_vote_push_disable icon, and the vote and share
	 * buttons disabled.
	 */
	private void changeBtn() {
		mBtnDelete.setVisibility(View.GONE);
		mBtnVote.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.show_vote_push_disable, 0, 0, 0);
		mBtnVote.setEnabled(false);
		mBtnSupport.setEnabled(false);
	}

	private void updateTxtName() {
		if (mCurrentPhoto != null && mTxtName != null) {
			mTxtName.setText(mCurrentPhoto.getNickname());
		}
	}

	/**
	 * nReqSence 1 sends to the timeline scene, and any other value keeps the request's default
	 * scene. The message is a web page link made of weixin_share_url plus the photo id, with the
	 * temp file as thumbnail when it decodes.
	 */
	private void shareWeixin(int nReqSence, String nickname) {
		Bitmap bitmap = BitmapFactory.decodeFile(mTempFileName);
		WXWebpageObject wxWebPage = new WXWebpageObject();
		wxWebPage.webpageUrl = getString(R.string.weixin_share_url) // 分享链接地址
				+ mCurrentPhoto.getId();
		WXMediaMessage wxMsg = new WXMediaMessage();
		wxMsg.mediaObject = wxWebPage;
		wxMsg.title = getString(R.string.weixin_share_title); // 分享标题
		if (nickname != null && nickname.length() > 0) {
			wxMsg.description = String.format(
					getString(R.string.weixin_share_desc), nickname); // 分享内容
		} else {
			wxMsg.description = getString(R.string.weixin_share_desc_no_name);
		}

		if (bitmap != null) { // 微信的分享图标
			wxMsg.thumbData = getThumbData(bitmap);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = wxMsg;
		if (nReqSence == 1) { // 朋友圈
			req.scene = nReqSence;
		}
		mIWXAPI.sendReq(req);
	}

	/**
	 * 对微信的分享图标进行的处理
	 * 
	 * @param image
	 *            Bitmap
	 * @return byte[]
	 */
	private static byte[] getThumbData(Bitmap image) {
		return getThumbDataInternal(image, THUMB_SIZE);
	}

	/**
	 * Scales the image to fit size by size, encodes it as PNG and, while the result is over 32 KB,
	 * retries from the original image at three quarters of the size. Example: 192 goes to 144,
	 * then 108, then 81.
	 */
	private static byte[] getThumbDataInternal(Bitmap image, int size) {
		if (image == null) {
			throw new NullPointerException();
		}
		Bitmap thumb = BitmapUtils.scaleImage(image, size, size);
		byte[] imageData = null;
		if (thumb == null) {
			throw new NullPointerException();
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			thumb.compress(Bitmap.CompressFormat.PNG, 100, os);
			imageData = os.toByteArray();
		} catch (Exception e) {
			LogUtils.e(LOG_TAG, e.getMessage());
		} finally {
			// Only the scaled copy is recycled; the caller's bitmap is left alone because retries
			// scale from it again.
			thumb.recycle();
			try {
				os.close();
			} catch (Exception e) {
				LogUtils.e(LOG_TAG, e.getMessage());
			}
		}
		if (imageData != null && imageData.length > 32 * 1024) { // 数据过大时缩小后重试
			imageData = getThumbDataInternal(image, (int) (0.75 * size));
		}
		return imageData;
	}

	/**
	 * Encodes a bitmap as PNG bytes and recycles it first when asked; the bytes are already in the
	 * stream by then.
	 */
	public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Transaction tag for the request: the type followed by the current time in milliseconds, or
	 * the time alone when type is null. Example: "img" plus the millisecond count.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Returns true only when the SD card is available and saveTempFile wrote the current photo;
	 * each failure shows its own tip.
	 */
	private boolean canShare() {
		if (!Utils.isSDCardAvailable()) {
			Utils.showTipInfo(VoteActivity.this,
					getString(R.string.save_share_no_sdcard));
		} else {
			mTempFileName = Common.SRC_CACHE_SHARE_TEMP;
			if (!saveTempFile()) {
				Utils.showTipInfo(VoteActivity.this,
						getString(R.string.image_not_prepared));
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up a cached image under the MD5 of its URL, the same key setImage uses, so sharing and
	 * deleting reuse the page's download.
	 */
	private Bitmap getBitmap(String path) {
		if (mRemoteImageCache == null || path == null || path.length() == 0) {
			return null;
		}
		String id = MD5Utils.getMD5(path.getBytes());
		if (id == null || id.length() == 0) {
			return null;
		}
		return mRemoteImageCache.getLocalImage(id);
	}

	/**
	 * Called after a successful sns binding started from the popup. It closes dialog 17 and opens
	 * ShareTo with the same extras as the direct path, using the temp file saved before binding.
	 */
	@Override
	public void onOauthComplete(final String tag, final Bundle values) {
		removeDialog(17);
		Intent intent = new Intent(VoteActivity.this, ShareTo.class);
		intent.putExtra("is_from_vote", VOTE_ACTIVITY);
		intent.putExtra("photo_id", mCurrentPhoto.getId());
		intent.putExtra("tag", tag);
		intent.putExtra("coverpath", mTempFileName);
		String name = mCurrentPhoto.getNickname().trim();
		if (name == null || name.length() <= 0 || name.equals("")) {
			name = "Ta";
		}
		intent.putExtra("nickname", name);
		intent.putExtra("from_activity", true);
		startActivity(intent);
	}

	@Override
	public void onOauthError(String tag, final String error) {
		// Errors are reported on the UI thread with the err_time_out tip.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeDialog(17);
				Utils.showTipInfo(VoteActivity.this,
						getString(R.string.err_time_out));
			}
		});
	}

	@Override
	public void onOauthCancel(String tag, Bundle values) {
	}

	/**
	 * Writes the current photo's cached bitmap as JPEG at quality 90 to SRC_CACHE_SHARE_TEMP,
	 * replacing any older file. Returns false when there is no photo, no cached bitmap, or the
	 * file cannot be opened.
	 */
	private boolean saveTempFile() {

		if (mCurrentPhoto == null) {
			return false;
		}

		Bitmap bitmap = getBitmap(mCurrentPhoto.getPicdetail());
		if (bitmap == null) {
			return false;
		} else {
			File dir = new File(Common.CACHE_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(Common.SRC_CACHE_SHARE_TEMP);
			if (file.exists()) {
				file.delete();
			}
			OutputStream os = null;
			try {
				os = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} catch (IOException e) {
				LogUtils.e(LOG_TAG, e.getMessage());
				return false;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Builds the managed dialogs. The two cancelable progress dialogs cancel the pending RPC when
	 * cancelled, and the two confirmations send the delete requests.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		Dialog dialog = progressDialog;
		switch (id) {
		case DIALOG_DELETEING:
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.deleting));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling closes the dialog and cancels the request whose id is in mRequestId.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					try {
						dismissDialog(DIALOG_DELETEING);
					} catch (Exception e) {
						e.printStackTrace();
					}
					cancel();
				}
			});
			break;
		case EXIT_EDIT_DELETE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete_exit_edit)
					.setMessage(R.string.delete_exit_message)
					.setPositiveButton(R.string.msg_dialog_clear_delete,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {
									// The own-photo delete request carries the cached image as
									// JPEG bytes. It is sent only when that bitmap is cached, and
									// its id is kept for cancel().
									showDialog(DIALOG_DELETEING);
									DeletePhotoParam dParam = new DeletePhotoParam();
									dParam.setId(mCurrentPhoto.getId());
									UserInfo userInfo = Config.getInstance()
											.getUserInfo();
									dParam.setAccess_token(userInfo.mAccessToken);
									dParam.setUserid(userInfo.mUserID);
									Bitmap bitmap = getBitmap(mCurrentPhoto
											.getPicdetail());
									if (bitmap != null) {
										mRequestId = RPCClient
												.getInstance()
												.deletePhoto(
														dParam,
														VoteActivity.this,
														Util.bmpToByteArray(
																bitmap,
																Bitmap.CompressFormat.JPEG,
																100, false));
									}
								}
							})
					.setNegativeButton(R.string.msg_dialog_clear_cancel,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {
								}
							}).create();
			break;
		case DIALOG_GET_PHOTO_BY_ID:
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					try {
						dismissDialog(DIALOG_GET_PHOTO_BY_ID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					cancel();
				}
			});
			break;
		case ADMIN_DELETE: // 作为管理员删除
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete_exit_edit)
					.setMessage(R.string.delete_exit_message)
					.setPositiveButton(R.string.msg_dialog_clear_delete,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {
									// The admin delete uses the signed-in user's token and id; its
									// reply goes to the same branch of onRequest as an own delete.
									showDialog(DIALOG_DELETEING);
									AdminDeletePhotoParam adParam = new AdminDeletePhotoParam();
									adParam.setId(mCurrentPhoto.getId());
									UserInfo adminUserInfo = Config
											.getInstance().getUserInfo();
									adParam.setAccess_token(adminUserInfo.mAccessToken);
									adParam.setUserid(adminUserInfo.mUserID);
									RPCClient.getInstance()
											.adminDeletePhoto(adParam,
													VoteActivity.this);
								}
							})
					.setNegativeButton(R.string.msg_dialog_clear_cancel,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {
								}
							}).create();
			break;
		// Progress dialog that the oauth callbacks remove.
		case 17: // 授权中
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			break;
		default:
			dialog = null;
		}
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	/**
	 * Cancels the pending request and marks none pending with -1.
	 */
	private void cancel() {
		RPCClient.getInstance().cancel(mRequestId);
		mRequestId = -1;
	}

	/**
	 * Gives the pager one fragment per position, using the same position-to-list mapping as
	 * onPageSelected. The count is mTotalCount, so notifyDataSetChanged after it grows adds pages.
	 */
	private class VotePagerAdapter extends FragmentPagerAdapter {

		public VotePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			VotePagerFragment fragment = null;
			// Positions outside the known count yield no fragment.
			if (position < 0 || position >= mTotalCount) {
				return null;
			}
			// Example: with one leading photo, position 0 shows it and position 3 shows weekly
			// item 2.
			if (position < mDisplayMyPhotos.size()) {
				fragment = new VotePagerFragment(
						mDisplayMyPhotos.get(position), position);
			} else {
				if (mWeeklyPhotos == null
						|| position - mDisplayMyPhotos.size() < 0
						|| position - mDisplayMyPhotos.size() >= mWeeklyPhotos
								.size()) {
					return null;
				}
				fragment = new VotePagerFragment(
						mWeeklyPhotos.get(position - mDisplayMyPhotos.size()),
						position);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return mTotalCount;
		}

	}

	/**
	 * Page for one photo. It keeps the photo and position from its constructor, overlays a tip for
	 * gone or expired photos, and loads the image through the activity's cache while visible.
	 */
	@SuppressLint("ValidFragment")
	private class VotePagerFragment extends Fragment {
		private FrameLayout mLoadingView;
		private View mProgressView;
		private ImageViewer mImageView;

		private PhotoInfo mPhoto;
		private int mViewPosition;
		private Bitmap mBitmap;
		private boolean mIsImageLoaded = false;
		private ImageView mShowTextFailure;
		private TextView mShowProgressText;
		private int mProgress = 0;
		private ViewGroup.LayoutParams mProgressParams;
		private boolean mVisible = false;
		private String mStatus;
		private static final int MSG_RECYCLE = 1;
		private static final int DELAY_RECYCLE = 300;
		/**
		 * Handles the delayed recycle message, so a page that resumes within DELAY_RECYCLE ms
		 * cancels it before the bitmap is freed.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_RECYCLE:
					recycle();
					break;
				}
			}
		};

		public VotePagerFragment(PhotoInfo photo, int position) {
			mPhoto = photo;
			mViewPosition = position;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			ViewGroup v = (ViewGroup) inflater.inflate(R.layout.vote_pager,
					container, false);

			// Status "-1" and status "0" each add an overlay tip; any other value, or null, shows
			// the image normally.
			mStatus = mPhoto.getStatus();
			if (mStatus != null) {
				if (mStatus.equals("-1")) { // 图片已消失
					setTip(inflater, v, R.drawable.img_dispear);
				} else if (mStatus.equals("0")) { // 图片已过期
					setTip(inflater, v, R.drawable.img_expired);
				}
			}

			mLoadingView = (FrameLayout) v.findViewById(R.id.show_loading);
			mProgressView = v.findViewById(R.id.show_progress);
			mProgressParams = mProgressView.getLayoutParams();
			mImageView = (ImageViewer) v.findViewById(R.id.vote_image);
			mImageView.setTag(mViewPosition);
			mShowTextFailure = (ImageView) v.findViewById(R.id.show_text_failure);
			mShowProgressText = (TextView) v.findViewById(R.id.show_progress_text);

			return v;
		}

		/**
		 * Marks the page visible and cancels a pending recycle. It loads the image unless the
		 * photo is gone ("-1"), in which case it only hides the loading overlay.
		 */
		@Override
		public void onResume() {
			super.onResume();
			mVisible = true;
			mHandler.removeMessages(MSG_RECYCLE);
			if (mStatus != null && mStatus.equals("-1")) {
				mIsImageLoaded = true;
				if (mVisible) {
					updateLoading();
				}
			} else {
				setImage();
			}
		}

		/**
		 * Recycling waits DELAY_RECYCLE ms, so a quick pause and resume does not drop the bitmap.
		 */
		@Override
		public void onPause() {
			mVisible = false;
			mHandler.sendEmptyMessageDelayed(MSG_RECYCLE, DELAY_RECYCLE);
			super.onPause();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
		}

		private void setTip(LayoutInflater inflater, ViewGroup v, int resourceId) {
			// The activity's shared buttons follow the current photo (updateBtnVote), not this page.
			View view = inflater.inflate(R.layout.exception_tips, null);
			v.addView(view);
			ImageView tip = (ImageView) view.findViewById(R.id.tip_image);
			tip.setImageDrawable(getResources().getDrawable(resourceId));
		}

		/**
		 * Shows the loading overlay and percent text until the image is loaded, and sizes the
		 * progress view from mProgress; does nothing before the view exists.
		 */
		public void updateLoading() {
			if (mLoadingView == null || mProgressView == null) {
				return;
			}
			// Loading 遮罩层
			mLoadingView.setVisibility(mIsImageLoaded ? View.GONE : View.VISIBLE);
			mShowTextFailure.setVisibility(View.GONE);
			mShowProgressText.setVisibility(mIsImageLoaded ? View.GONE : View.VISIBLE);
			// Example: mProgress 50 at density 2.0 gives a height of 100 pixels, and a loaded
			// image gives 0.
			mProgressParams.height = (int) (mScale * (mIsImageLoaded ? 0 : mProgress));
			mProgressView.setLayoutParams(mProgressParams);
			mShowProgressText.setText(mProgress + "%");
		}

		/**
		 * Detaches the bitmap from the view before recycling it.
		 */
		private void recycle() {
			if (mImageView != null) {
				mImageView.setBitmap(null);
			}
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}

		/**
		 * Asks the cache for the photo's picdetail URL under its MD5 key, as JPEG quality 80
		 * within MAX_PHOTO_WIDTH by MAX_PHOTO_HEIGHT, without sampling; the listener drives the
		 * overlay while the image downloads.
		 */
		private void setImage() {
			if (mImageView == null || mRemoteImageCache == null
					|| mPhoto == null) {
				return;
			}
			String path = mPhoto.getPicdetail();
			if (path == null || path.length() == 0) {
				return;
			}
			String id = MD5Utils.getMD5(path.getBytes());
			if (id == null || id.length() == 0) {
				return;
			}
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setId(id);
			imageInfo.setImageUrl(path);
			imageInfo.setFormat(Bitmap.CompressFormat.JPEG);
			imageInfo.setQuality(80);
			imageInfo.setWidth(Common.MAX_PHOTO_WIDTH);
			imageInfo.setHeight(Common.MAX_PHOTO_HEIGHT);
			imageInfo.setSample(false);
			imageInfo.setListener(new ImageCacheListener() {
				public void onStart(final ImageInfo imageInfo) {
					mIsImageLoaded = false;
					mProgress = 0;
					if (mVisible) {
						updateLoading();
					}
				}

				// A bitmap that arrives while the page is not visible is recycled at once instead
				// of being kept.
				public void onSuccess(final ImageInfo imageInfo,
						Bitmap bitmap) {
					mIsImageLoaded = true;
					if (mVisible) {
						updateLoading();
						mBitmap = bitmap;
						mImageView.setBitmap(mBitmap);
					} else if (bitmap != null) {
						bitmap.recycle();
					}
				}

				@Override
				public void onFailure(Throwable error, ImageInfo imageInfo) {
					mIsImageLoaded = true;
					if (mVisible) {
						updateLoading();
					}
					mShowTextFailure.setVisibility(View.VISIBLE);
				}

				@Override
				public void onProgress(ImageInfo imageInfo, int progress) {
					LogUtils.d(LOG_TAG, LOG_TAG + " id: " + imageInfo.getId() + ", progress: " + progress);
					mProgress = progress;
					if (mVisible) {
						// Each progress step updates only the bar and the percent text, not the
						// whole overlay.
						mProgressParams.height = (int) (mScale * progress);
						mProgressView.setLayoutParams(mProgressParams);
						mShowProgressText.setText(mProgress + "%");
					}
				}
			});
			// A bitmap returned here is shown at once; the listener handles later delivery.
			mBitmap = mRemoteImageCache.getImage(imageInfo);
			if (mBitmap != null) {
				mIsImageLoaded = true;
				mImageView.setBitmap(mBitmap);
			}
			updateLoading();
		}
	}
}
