/*
 * Shows a Gallery of weekly champions followed by one extra "next issue" page, with a lottery and
 * scratch-card flow on the row whose champion id matches the current lottery info. onCreate sends
 * the lottery-info and top-show requests together, and onRequest handles their results and the
 * later draw result on the UI thread. The adapter reads shared activity state each time a row is
 * bound: mLotteryInfo, mHasLottery, mCounterDown and mLottery. Any code that changes the lottery
 * state therefore calls notifyDataSetChanged so rows are bound again. Champion pictures come from
 * a RemoteImageCache keyed by the MD5 of the picture URL, and the container's tag is used to drop
 * callbacks meant for a recycled view.
 */
package com.arcsoft.show.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.show.BaseActivity;
import com.arcsoft.show.Common;
import com.arcsoft.show.Config;
import com.arcsoft.show.R;
import com.arcsoft.show.SignInActivity;
import com.arcsoft.show.Utils;
import com.arcsoft.show.cache.ImageCacheListener;
import com.arcsoft.show.cache.ImageInfo;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.GetLotteryInfoParam;
import com.arcsoft.show.server.data.GetLotteryInfoRes;
import com.arcsoft.show.server.data.GetTopShowParam;
import com.arcsoft.show.server.data.GetTopShowRes;
import com.arcsoft.show.server.data.LotteryDrawParam;
import com.arcsoft.show.server.data.LotteryDrawRes;
import com.arcsoft.show.server.data.TopShowInfo;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.utils.CounterDown;
import com.arcsoft.show.utils.LogUtils;
import com.arcsoft.show.utils.MD5Utils;
import com.arcsoft.show.view.ChampionImageView;
import com.arcsoft.show.view.ScratchCard;
import com.arcsoft.show.widget.LotteryButton;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 冠军展示
 */
public class ChampionActivity extends BaseActivity implements
		RPCClient.OnRequestListener {
	private final static String LOG_TAG = ChampionActivity.class
			.getSimpleName();

	/**
	 * Message code for mHandler, which finds the visible countdown text view again and points the
	 * countdown and lottery button at it.
	 */
	private final static int REFRESH_TIME = 1; // 刷新倒计时消息
	private Gallery mGallery;
	private ChampionAdapter mAdapter;
	/**
	 * Filled from the top-show response; on the first non-empty response the adapter is built on
	 * this same list.
	 */
	private List<TopShowInfo> mChampions;
	private Dialog mWaitingDialog;
	private RemoteImageCache mRemoteImageCache;
	private ImageView mBigImage;
	private PopupWindow mPopDialog;

	/**
	 * The lottery button's click handler does nothing while this is true.
	 */
	private boolean mIsLottery = false;

	private PopupWindow mLotteryPopup;

	/**
	 * Null until GET_LOTTERY_INFO succeeds. Its id picks which champion row may show the lottery,
	 * and its userdraw value picks the button text and whether the button shows at all.
	 */
	private GetLotteryInfoRes mLotteryInfo;
	/**
	 * Starts true and is cleared when the lottery-info request returns -554, which hides the
	 * lottery in every row.
	 */
	private boolean mHasLottery = true;
	/**
	 * Reassigned by every non-future row bound in getView, so it holds the button of the row bound
	 * most recently. It is the anchor for the lottery popup and is handed to the countdown.
	 */
	private LotteryButton mLottery;
	/**
	 * Created once, when a row first shows the lottery; later bindings reuse it through
	 * REFRESH_TIME messages instead of making a new one.
	 */
	private CounterDown mCounterDown;
	/**
	 * Written only by findVisibleCountDownTextView and read by the REFRESH_TIME handler.
	 */
	private TextView mVisibleCountDownTextView;
	/**
	 * Screen density used to turn a percent into a progress bar height in pixels: 50 percent at
	 * density 2.0 gives 100 pixels.
	 */
	private float mScale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.champion);
		mScale = getResources().getDisplayMetrics().density;

		initView();

		// 检查网络是否正常
		if (!Utils.isNetworkConnect(this)) {
			Toast.makeText(this, R.string.err_network, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// 显示等待
			showWaitingDialog();
			getLotteryInfo();
			// 发送请求
			RPCClient.getInstance().getTopShow(new GetTopShowParam(), this);
		}
	}

	/**
	 * Sends the stored user id; the answer arrives in onRequest under GET_LOTTERY_INFO.
	 */
	private void getLotteryInfo() {
		GetLotteryInfoParam param = new GetLotteryInfoParam();
		param.setUserid(String.valueOf(Config.getInstance().getUserId()));
		RPCClient.getInstance().getLotteryInfo(param, this);
	}

	@Override
	public void onDestroy() {
		// The countdown is ended and cleared first. Then the image cache is shut down, and the
		// popups and the waiting dialog are closed before the window goes away.
		if (mCounterDown != null) {
			mCounterDown.end();
			mCounterDown = null;
		}

		if (mRemoteImageCache != null) {
			// 关闭内存缓存，资源释放
			mRemoteImageCache.shutdown();
		}
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
		}
		if (mLotteryPopup != null && mLotteryPopup.isShowing()) {
			mLotteryPopup.dismiss();
		}
		// 隐藏等待
		hideWaitingDialog();

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the take-prize result is handled; the sign-in request started from the lottery
		// button falls to default.
		switch (requestCode) {
			case Common.REQUEST_TAKE_PRIZE : // 领取奖品
				if (mLotteryPopup != null) {
					mLotteryPopup.dismiss();
				}

				if (mLotteryInfo != null) {
					// RESULT_OK sets userdraw to 3, which getView treats as done and so hides the
					// button. Any other result sets 2, so the button stays with the take-prize
					// text.
					mLotteryInfo.setUserdraw(resultCode == Activity.RESULT_OK
							? 3
							: 2);
				}

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				break;

			default :
				break;
		}
	};

	@Override
	public void onBackPressed() {
		// Back is ignored while the lottery popup shows; it closes through its own confirm button
		// or through onActivityResult.
		if (mLotteryPopup == null || !mLotteryPopup.isShowing()) {
			super.onBackPressed();
		}
	}

	@SuppressLint("InlinedApi")
	private void findVisibleCountDownTextView(ViewGroup viewGroup) {
		int viewCount = viewGroup.getChildCount();
		for (int i = 0; i < viewCount; i++) {
			View childView = viewGroup.getChildAt(i);
			if (childView instanceof ViewGroup) {
				findVisibleCountDownTextView((ViewGroup) childView);
			} else if (childView instanceof TextView
					&& childView.getId() == R.id.remain
					&& childView.getVisibility() == View.VISIBLE) {
				mVisibleCountDownTextView = (TextView) childView;
			}
		}
	}

	/**
	 * Sets the title and back button, then builds the full-screen big-picture popup once; its
	 * image view is filled each time a champion picture is tapped.
	 */
	private void initView() {
		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(R.string.champion_weekly);
		}

		TextView backView = (TextView) findViewById(R.id.btn_back);
		if (backView != null) {
			backView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}
			});
		}

		mGallery = (Gallery) findViewById(R.id.gallery);

		// 查看大图
		View layout = LayoutInflater.from(this).inflate(R.layout.pop_bigpic,
				null);
		mPopDialog = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// A fully transparent background for the big-picture popup.
		ColorDrawable cd = new ColorDrawable(0);
		mPopDialog.setBackgroundDrawable(cd);
		mPopDialog.setAnimationStyle(R.style.PopBigPicAnimation);
		mPopDialog.setTouchable(true);
		mPopDialog.setOutsideTouchable(true);
		mPopDialog.setFocusable(true);
		mPopDialog.update();
		mPopDialog.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside the popup closes it; any other event returns false and goes on
				// to the popup's content.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mPopDialog.dismiss();
					return true;
				}

				return false;
			}
		});

		mBigImage = (ImageView) layout.findViewById(R.id.bigpic);
		LinearLayout dimiss_layout = (LinearLayout) layout
				.findViewById(R.id.dimiss_layout);
		dimiss_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopDialog != null && mPopDialog.isShowing()) {
					mPopDialog.dismiss();
				}
			}
		});
	}

	/**
	 * 显示等待
	 */
	private void showWaitingDialog() {
		// Any earlier dialog is cancelled first so only one is kept. Because the new one is made
		// non-cancelable, only hideWaitingDialog can close it.
		if (mWaitingDialog != null) {
			mWaitingDialog.cancel();
			mWaitingDialog = null;
		}
		mWaitingDialog = ProgressDialog.show(this, null, getResources()
				.getString(R.string.loading), true, true);
		mWaitingDialog.setCanceledOnTouchOutside(false);
		mWaitingDialog.setCancelable(false);
	}

	/**
	 * 隐藏等待
	 */
	private void hideWaitingDialog() {
		if (mWaitingDialog != null) {
			mWaitingDialog.cancel();
			mWaitingDialog = null;
		}
	}

	/**
	 * Called for the top-show, lottery-info and lottery-draw requests. The waiting dialog is
	 * hidden first, then the result is handled on the UI thread by request code.
	 */
	@Override
	public void onRequest(final int result, final int requestCode,
			final int requestId, final Object obj) {
		// 隐藏加载等待条
		hideWaitingDialog();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (requestCode) {
					case RequestCode.GET_TOPSHOW : // 获取冠军列表
						if (result == ErrorCode.REQUEST_SUCCESS) {
							GetTopShowRes res = (GetTopShowRes) obj;

							if (res != null) {
								// The response is URL-decoded before its list is read.
								res.URLDecode();
								// 获得冠军
								mChampions = res.getList();

								if (mChampions != null) {
									// With no champions the adapter gets a fresh empty list, so
									// getCount is 1 and the gallery shows only the next-issue
									// page. The break skips creating the image cache.
									if (mChampions.size() == 0) {
										mAdapter = new ChampionAdapter(
												ChampionActivity.this,
												new ArrayList<TopShowInfo>());
										mGallery.setAdapter(mAdapter);
										break;
									}

									// The cache is made only once there are champions; until then
									// getBitmap and setImage load nothing.
									if (mRemoteImageCache == null) {
										// 创建远程图片缓存
										mRemoteImageCache = new RemoteImageCache(
												ChampionActivity.this, 1,
												Common.SERVER_CACHE_DIR,
												Common.CACHE_SIZE_CHAMPION);
									}

									// The adapter is built only if none exists yet.
									if (mAdapter == null) {
										// 加载适配器
										mAdapter = new ChampionAdapter(
												ChampionActivity.this,
												mChampions);
									}
									// 设置适配器
									if (mGallery != null) {
										mGallery.setAdapter(mAdapter);

										// 设置选中项
										mGallery.setSelection(mChampions
												.size() - 1);
									}
								}
							}
						} else {
							// 检查网络是否正常
							Toast.makeText(ChampionActivity.this,
									R.string.network_error, Toast.LENGTH_SHORT)
									.show();
						}
						break;

					case RequestCode.GET_LOTTERY_INFO : // 获取抽奖信息
						if (result == ErrorCode.REQUEST_SUCCESS) {
							if (obj instanceof GetLotteryInfoRes) {
								mLotteryInfo = (GetLotteryInfoRes) obj;
							}
						} else if (result == -554) {
							mHasLottery = false;
						} else {
							// 检查网络是否正常
							Toast.makeText(ChampionActivity.this,
									R.string.network_error, Toast.LENGTH_SHORT)
									.show();
						}
						// Rows read the lottery info when bound, so rows bound before it came
						// are bound again.
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						break;

					case RequestCode.LOTTERY_DRAW : // 抽奖
						if (result == ErrorCode.REQUEST_SUCCESS) {
							LotteryDrawRes ldRes = (LotteryDrawRes) obj;
							// A draw counts as a win when userdraw is the string "2", the same
							// value the take-prize branch checks as a number.
							boolean bLucky = "2".equals(ldRes.getUserdraw());

							View layout = LayoutInflater.from(
									ChampionActivity.this).inflate(
									R.layout.lottery, null);
							if (bLucky) {
								SpannableString span = new SpannableString(
										ldRes.getContent());
								// Colours the leading run of digits red. For content "50 coins"
								// the loop stops at index 2, the space, so "50" is red. Content
								// that starts with a non-digit gets an empty span.
								String num = "1234567890";
								int index;
								for (index = 0; index < span.length(); index++) {
									char ch = span.charAt(index);
									if (num.indexOf(ch) == -1) {
										break;
									}
								}
								span.setSpan(
										new ForegroundColorSpan(0xFFFF0000), 0,
										index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								((TextView) layout
										.findViewById(R.id.scratch_card_content))
										.setText(span);
								layout.findViewById(R.id.scratch_card_bg)
										.setBackgroundResource(
												R.drawable.show_bg_5);
							} else {
								((TextView) layout
										.findViewById(R.id.scratch_card_content))
										.setText("");
								layout.findViewById(R.id.scratch_card_bg)
										.setBackgroundResource(
												R.drawable.show_bg_prise2);
							}
							// The scratch layer covers the prize text, and the listener receives
							// the fraction of the card already revealed.
							ScratchCard scard = (ScratchCard) layout
									.findViewById(R.id.scratch_card);
							scard.setScratchDrawable(getResources()
									.getDrawable(R.drawable.show_bg_prise));
							scard.setOnScratchCardVisiableListener(new ScratchCard.OnScratchCardVisiableListener() {

								@Override
								public void OnScratchCardVisiable(float visiable) {
									TextView tv = (TextView) layout
											.findViewById(R.id.lottery_confirm);
									// Once more than half of the card shows, the confirm button is
									// set up one time; the visibility check stops later callbacks
									// from setting it up again.
									if (visiable > 0.5f
											&& tv.getVisibility() != View.VISIBLE) {
										tv.setVisibility(View.VISIBLE);

										// On a win the popup stays open while TakePrizeActivity
										// runs; onActivityResult closes it.
										if (bLucky) { // 领取奖品
											tv.setText(R.string.take_prize);
											tv.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													if (mLotteryInfo != null) {
														Intent intent = new Intent(
																ChampionActivity.this,
																TakePrizeActivity.class);
														intent.putExtra(
																"champion_id",
																mLotteryInfo.getId());
														startActivityForResult(
																intent,
																Common.REQUEST_TAKE_PRIZE);
													}
												}
											});
										} else { // 不中奖，直接关闭抽奖对话框
											tv.setText(R.string.lottery_confirm);
											tv.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// A losing card sets userdraw to 1, which getView
													// treats as done, and the rows are bound again so
													// the lottery button disappears.
													mLotteryPopup.dismiss();

													if (mLotteryInfo != null) {
														mLotteryInfo
																.setUserdraw(1);
													}

													if (mAdapter != null) {
														mAdapter.notifyDataSetChanged();
													}
												}
											});
										}
									}
								}
							});

							// A full-screen popup with a dimmed background that ignores outside
							// touches. It is shown on mLottery's window.
							mLotteryPopup = new PopupWindow(layout,
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							ColorDrawable cd = new ColorDrawable(0xB2000000);
							mLotteryPopup.setBackgroundDrawable(cd);
							mLotteryPopup.setTouchable(true);
							mLotteryPopup.setOutsideTouchable(false);
							mLotteryPopup.showAtLocation(mLottery,
									Gravity.CENTER, 0, 0);

							FlurryAgent.logEvent("ShowLuckydraw_V3.2");
						} else if (-555 == result) {
							Toast.makeText(ChampionActivity.this,
									R.string.no_authority_to_draw,
									Toast.LENGTH_SHORT).show();
						} else if (result == -554) {
							Toast.makeText(ChampionActivity.this,
									R.string.take_prize_error,
									Toast.LENGTH_SHORT).show();
						} else if (result == ErrorCode.INVALID_TOKEN
								|| result == ErrorCode.INVALID_APPKEY) {
							Config.getInstance().removeUserInfo();
							Toast.makeText(ChampionActivity.this,
									R.string.access_token_error,
									Toast.LENGTH_SHORT).show();
						} else {
							// 检查网络是否正常
							Toast.makeText(ChampionActivity.this,
									R.string.network_error, Toast.LENGTH_SHORT)
									.show();
						}
						break;

					default :
						break;
				}
			}
		});
	}

	/**
	 * Has one page per champion plus a final next-issue page. Pages run in reverse order: position
	 * p shows mChampions.get(size - 1 - p), so with 3 champions, positions 0, 1 and 2 show indexes
	 * 2, 1 and 0.
	 */
	private class ChampionAdapter extends BaseAdapter {
		private Context mContext;
		private List<TopShowInfo> mChampions;

		public ChampionAdapter(Context context, List<TopShowInfo> champions) {
			mContext = context;
			mChampions = champions;
		}

		@Override
		public int getCount() {
			// A null list gives no pages at all, not even the next-issue page.
			return mChampions == null ? 0 : mChampions.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The position itself is the item, and every item id is 0.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InlinedApi")
		@Override
		@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;

			// Views are reused, so each state sets the visibility of both the champion parts and
			// the next-issue part.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				view = inflater.inflate(R.layout.champion_pager, parent, false);
			} else {
				view = convertView;
			}

			// 未来女王TAG
			final boolean future = position == getCount() - 1;

			FrameLayout popBigpic = (FrameLayout) view
					.findViewById(R.id.pop_bigpic);
			popBigpic.setVisibility(future ? View.GONE : View.VISIBLE);

			View infos = view.findViewById(R.id.info_layout);
			infos.setVisibility(future ? View.GONE : View.VISIBLE);
			View next = view.findViewById(R.id.show_next_issue);
			next.setVisibility(future ? View.VISIBLE : View.GONE);

			ImageView box = (ImageView) view.findViewById(R.id.box);
			View bg = view.findViewById(R.id.champion_layout);

			if (future) {
				box.setImageResource(R.drawable.ico_queen_yellow);
				bg.setBackgroundResource(R.drawable.bg_nextqueen_yellow);

				// 展示期数
				TextView stage = (TextView) view.findViewById(R.id.stage);
				if (stage != null) {
					stage.setText(getString(R.string.next_stage));
				}
			} else {
				// Colours alternate by position: even positions are blue and odd positions are
				// red.
				boolean single = (position % 2 == 0);
				box.setImageResource(single
						? R.drawable.ico_queen_blue
						: R.drawable.ico_queen_red);
				bg.setBackgroundResource(single
						? R.drawable.bg_champion_blue
						: R.drawable.bg_champion_red);

				TopShowInfo champion = mChampions.get(mChampions.size() - 1
						- position);

				boolean currentIssue = false;
				if (mLotteryInfo != null) {
					currentIssue = mLotteryInfo.getId() == champion.getId();
				}

				boolean needShow = false;
				if (mLotteryInfo != null) {
					needShow = (mLotteryInfo.getUserdraw() != 1 && mLotteryInfo
							.getUserdraw() != 3);
				}

				// The lottery shows only on the row whose champion id equals the lottery id, while
				// mHasLottery holds and userdraw is neither 1 nor 3. For example, userdraw 0 on
				// that row shows the lottery text and 2 shows the take-prize text.
				boolean showLottery = currentIssue && mHasLottery && needShow;

				TextView remain = (TextView) view.findViewById(R.id.remain);
				mLottery = (LotteryButton) view.findViewById(R.id.lottery);
				remain.setVisibility(showLottery ? View.VISIBLE : View.GONE);
				// The listener has an empty body, so a tap on the countdown does nothing.
				remain.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});

				if (showLottery && mLotteryInfo != null) {
					// The first binding that shows the lottery starts the countdown on this row's
					// views. Later bindings post REFRESH_TIME after 500 ms, so the handler can
					// find whichever remain view is visible then.
					if (mCounterDown == null) {
						mCounterDown = new CounterDown(ChampionActivity.this, remain, mLottery, mLotteryInfo.getExpire());
						mCounterDown.begin();
					} else {
						mHandler.sendEmptyMessageDelayed(REFRESH_TIME, 500);
					}
				}

				mLottery.setVisibility(showLottery ? View.VISIBLE
						: View.GONE);
				if (mLotteryInfo != null) {
					if (mLotteryInfo.getUserdraw() == 0) {
						mLottery.setText(R.string.lottery);
					} else if (mLotteryInfo.getUserdraw() == 2) {
						mLottery.setText(R.string.take_prize);
					}
				}

				mLottery.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The click path checks the network, then sends a user who is not logged
						// in to SignInActivity. Userdraw 0 sends a draw request with the token,
						// user id and lottery id, 2 opens TakePrizeActivity, and any other value
						// does nothing.
						if (!mIsLottery) {
							// 检查网络
							if (!Utils.isNetworkConnect(ChampionActivity.this)) {
								Utils.showError(ChampionActivity.this,
										ErrorCode.NETWORK_ERROR);
								return;
							}

							// 未登录
							if (!Config.getInstance().isLogin()) {
								Intent intent = new Intent(ChampionActivity.this, SignInActivity.class);
								startActivityForResult(intent, Common.REQUEST_LOGIN);
							} else {
								if (mLotteryInfo != null) {
									if (mLotteryInfo.getUserdraw() == 0) { // 抽奖
										// 显示等待
										showWaitingDialog();

										UserInfo info = Config.getInstance()
												.getUserInfo();
										LotteryDrawParam param = new LotteryDrawParam();
										param.setAccess_token(info.mAccessToken);
										param.setUserid(String
												.valueOf(info.mUserID));
										param.setId(""
												+ mLotteryInfo.getId());

										RPCClient.getInstance().lotteryDraw(
												param, ChampionActivity.this);
									} else if (mLotteryInfo.getUserdraw() == 2) { // 领取奖品
										Intent intent = new Intent(ChampionActivity.this, TakePrizeActivity.class);
										intent.putExtra("champion_id", mLotteryInfo.getId());
										startActivityForResult(intent, Common.REQUEST_TAKE_PRIZE);
									}
								}
							}
						}
					}
				});

				// 查看大图
				if (popBigpic != null && champion != null) {
					// The tag holds the detail picture URL; setImage's callbacks compare against
					// it to skip results for a URL this reused view no longer shows.
					popBigpic.setTag(champion.getPicdetail());
					popBigpic.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!future) {
								// The big picture is taken only from the local cache; if the
								// picture is not cached, the popup is not opened.
								Bitmap bitmap = getBitmap(champion.getPicdetail());
								if (bitmap != null) {
									mPopDialog.showAtLocation(v, Gravity.TOP,
											0, 0);
									mBigImage.setImageBitmap(bitmap);
								}
							}
						}
					});
				}

				// 展示期数和荣誉
				TextView stage = (TextView) view.findViewById(R.id.stage);
				if (stage != null && champion != null) {
					stage.setText(champion.getDesc() + " "
							+ getString(R.string.champion));
				}

				// 展示昵称
				TextView nickname = (TextView) view.findViewById(R.id.nickname);
				if (nickname != null && champion != null) {
					nickname.setMaxLines(1);
					// An empty or null field hides its text view; otherwise the value is put into
					// a format string.
					if (champion.getName() == null
							|| champion.getName().length() == 0) {
						nickname.setVisibility(View.GONE);
					} else {
						String content = String.format(
								getString(R.string.nickname_which),
								champion.getName());
						nickname.setText(content);
					}
				}

				// 展示微博
				TextView weibo = (TextView) view.findViewById(R.id.weibo);
				if (weibo != null && champion != null) {
					weibo.setMaxLines(2);
					if (champion.getWeibo() == null
							|| champion.getWeibo().length() == 0) {
						weibo.setVisibility(View.GONE);
					} else {
						String content = String.format(
								getString(R.string.weibo_which),
								champion.getWeibo());
						weibo.setText(content);
					}
				}

				// 展示星座
				TextView constellation = (TextView) view
						.findViewById(R.id.constellation);
				if (constellation != null && champion != null) {
					constellation.setMaxLines(1);
					if (champion.getAstro() == null
							|| champion.getAstro().length() == 0) {
						constellation.setVisibility(View.GONE);
					} else {
						String content = String.format(
								getString(R.string.constellation_which),
								champion.getAstro());
						constellation.setText(content);
					}
				}

				// 展示Location
				TextView location = (TextView) view.findViewById(R.id.location);
				if (location != null && champion != null) {
					location.setMaxLines(1);
					if (champion.getLocation() == null
							|| champion.getLocation().length() == 0) {
						location.setVisibility(View.GONE);
					} else {
						String content = String.format(
								getString(R.string.location_which),
								champion.getLocation());
						location.setText(content);
					}
				}

				// 展示留言
				TextView message = (TextView) view.findViewById(R.id.message);
				if (message != null && champion != null) {
					message.setMaxLines(3);
					String content = null;
					if (champion.getTitle() == null
							|| champion.getTitle().length() == 0) {
						message.setVisibility(View.GONE);
					} else {
						content = String.format(
								getString(R.string.message_which),
								champion.getTitle());
						message.setText(content);
					}
				}

				setImage(champion, popBigpic);
			}
			return view;
		}

		/**
		 * Looks up the MD5 of the URL bytes in the local cache only. It returns null when the
		 * cache is absent, the URL is empty or the hash is empty.
		 */
		private Bitmap getBitmap(String pictureurl) {
			Bitmap bitmap = null;
			if (mRemoteImageCache != null && pictureurl != null
					&& pictureurl.length() != 0) {
				String id = MD5Utils.getMD5(pictureurl.getBytes());
				if (id != null && id.length() != 0) {
					bitmap = mRemoteImageCache.getLocalImage(id);
				}
			}
			return bitmap;
		}

		/**
		 * Builds an ImageInfo with the MD5 id, JPEG format, quality 80 and no sampling. Whatever
		 * bitmap getImage returns is shown at once, the loading overlay stays up while that bitmap
		 * is null, and the listener then updates the same container.
		 */
		private void setImage(TopShowInfo champion,
				final FrameLayout container) {
			if (container != null) {
				final ImageView imageView = (ChampionImageView) container
						.findViewById(R.id.champion_image);
				if (imageView != null && mRemoteImageCache != null
						&& champion != null) {
					String imageUrl = champion.getPicdetail();
					if (imageUrl != null && imageUrl.length() != 0) {
						String id = MD5Utils.getMD5(imageUrl.getBytes());
						if (id != null && id.length() != 0) {
							ImageInfo imageInfo = new ImageInfo();

							imageInfo.setId(id);
							imageInfo.setImageUrl(imageUrl);
							imageInfo
									.setFormat(Bitmap.CompressFormat.JPEG);
							imageInfo.setQuality(80);
							imageInfo.setSample(false);

							imageInfo
									.setListener(new ImageCacheListener() {

										@Override
										public void onSuccess(
												ImageInfo imageInfo,
												Bitmap bitmap) {
											// Acts only if the container still shows this URL,
											// because a reused view may have moved on to another
											// champion.
											if (((String) container.getTag())
													.equals(imageInfo
															.getImageUrl())) {
												updateLoading(container,
														true, 100);
												imageView.setImageBitmap(bitmap);
											}
										}

										@Override
										public void onStart(
												ImageInfo imageInfo) {
											if (((String) container.getTag())
													.equals(imageInfo
															.getImageUrl())) {
												updateLoading(container,
														false, 0);
											}
										}

										@Override
										public void onProgress(
												ImageInfo imageInfo,
												int progress) {
											LogUtils.d(LOG_TAG, LOG_TAG
													+ " id: "
													+ imageInfo.getId()
													+ ", progress: "
													+ progress);
											if (((String) container.getTag())
													.equals(imageInfo
															.getImageUrl())
													&& container != null) {
												View progressView = container
														.findViewById(R.id.show_progress);
												if (progressView != null) {
													LayoutParams params = progressView
															.getLayoutParams();
													if (params != null) {
														// The bar grows one density-scaled pixel per
														// percent.
														params.height = (int) (mScale * progress);
														progressView
																.setLayoutParams(params);
													}
												}

												TextView showProgressText = (TextView) container
														.findViewById(R.id.show_progress_text);
												if (showProgressText != null) {
													showProgressText
															.setText(progress
																	+ "%");
												}
											}
										}

										@Override
										public void onFailure(
												Throwable throwable,
												ImageInfo imageInfo) {
											if (((String) container.getTag())
													.equals(imageInfo
															.getImageUrl())) {
												// updateLoading hides the failure icon, so it is
												// shown again right after.
												updateLoading(container,
														true, 0);
												if (container != null) {
													ImageView showTextFailure = (ImageView) container
															.findViewById(R.id.show_text_failure);
													if (showTextFailure != null) {
														showTextFailure
																.setVisibility(View.VISIBLE);
													}
												}
											}
										}
									});

							Bitmap bitmap = mRemoteImageCache
									.getImage(imageInfo);
							imageView.setImageBitmap(bitmap);
							updateLoading(container, bitmap != null, 0);
						}
					}
				}
			}
		}

		/**
		 * When the image is loaded, the overlay and percent text are hidden, the bar height is 0
		 * and the container background is removed. Otherwise they show and the bar height is
		 * progress times density. The failure icon is hidden in both cases.
		 */
		public void updateLoading(final FrameLayout container,
				boolean isImageLoaded, int progress) {
			// 进度，进度只在图片未加载的情况下有效
			if (container != null) {
				FrameLayout loadingView = (FrameLayout) container
						.findViewById(R.id.show_loading);
				if (loadingView != null) {
					loadingView
							.setVisibility(isImageLoaded ? View.GONE
									: View.VISIBLE);
				}

				View showTextFailure = container
						.findViewById(R.id.show_text_failure);
				if (showTextFailure != null) {
					showTextFailure.setVisibility(View.GONE);
				}

				View showProgressText = container
						.findViewById(R.id.show_progress_text);
				if (showProgressText != null) {
					showProgressText
							.setVisibility(isImageLoaded ? View.GONE
									: View.VISIBLE);
				}

				View progressView = container.findViewById(R.id.show_progress);
				if (progressView != null) {
					LayoutParams params = progressView.getLayoutParams();
					if (params != null) {
						params.height = (int) (mScale * (isImageLoaded ? 0f
								: progress));
						progressView.setLayoutParams(params);
					}
				}

				if (isImageLoaded) {
					container.setBackgroundDrawable(null);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH_TIME : {
					// The search starts from the gallery, so the last visible remain view in its
					// tree becomes the countdown's target.
					findVisibleCountDownTextView(mGallery); // 寻找当前可见倒计时
					if (mCounterDown != null) {
						// 更新UI
						mCounterDown.setUI(mVisibleCountDownTextView, mLottery);
					}
				}
					break;

				default :
					break;
			}
		}
	};
}
