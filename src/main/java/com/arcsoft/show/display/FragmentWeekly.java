/*
 * Shows a pull-to-refresh list with two sections, the signed-in user's own photos and a paged
 * photo stream. They are held as two title/list pairs in mPhotoList, at positions 0 and 1.
 * onCreateView builds the list and sends the first requests. queryMyPhoto, queryPhoto and
 * getPhotoPKValue send RPC requests whose answers all come back through onRequest, which switches
 * to the UI thread, rewrites the matching slot and redraws through updateAdapter. mPageCount holds
 * the last stream page asked for and decides whether an answer replaces or extends the stream,
 * while onActivityResult reacts to the camera, vote, search, PK and sign-in screens by refreshing,
 * redrawing or emptying the own-photo list.
 */
package com.arcsoft.show.display;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.arcsoft.camera365.ArcCamera;
import com.arcsoft.show.CameraFixActivity;
import com.arcsoft.show.Common;
import com.arcsoft.show.Config;
import com.arcsoft.show.MyApplication;
import com.arcsoft.show.R;
import com.arcsoft.show.SignInActivity;
import com.arcsoft.show.Utils;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.GetMyPhotoParam;
import com.arcsoft.show.server.data.GetMyPhotoRes;
import com.arcsoft.show.server.data.GetPhotoPKValueParam;
import com.arcsoft.show.server.data.GetPhotoPKValueRes;
import com.arcsoft.show.server.data.GetPhotoParam;
import com.arcsoft.show.server.data.GetPhotoRes;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.utils.MD5Utils;
import com.arcsoft.show.view.SearchBarController;
import com.arcsoft.show.widget.PullToRefreshBase;
import com.arcsoft.show.widget.PullToRefreshListView;
import com.flurry.android.FlurryAgent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentWeekly extends Fragment implements RPCClient.OnRequestListener,
        OnPhotoSelectListener,
        SearchBarController.OnSearchListener {
    private PullToRefreshListView mListView;
    /**
     * Last PK value received for the first own photo; onPKClicked opens the PK screen only once
     * this is non-null.
     */
    private GetPhotoPKValueRes mPhotoPKValueRes;
    /**
     * Also sent to VoteActivity, and can be overwritten from the application object in
     * syncDataBack.
     */
    private int mPageCount = 1; // 记录翻页次数
    private SearchBarController mSearchBarController;
    /**
     * Built on the first PK tap made with no own photos, then shown again on later such taps.
     */
    private PopupWindow pop;

    /**
     * 解决重复点击PK按钮问题
     */
    private long mLastClickTimePoint;

    /**
     * Builds the view, wires the list callbacks, reads the app version and sends the first
     * requests. mListView, mVersionName and mPhotoList are all set before any query, because the
     * query methods and onRequest read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weekly, container, false);
        mSearchBarController = new SearchBarController(getActivity(), view, this);
        mListView = (PullToRefreshListView) view.findViewById(R.id.weekly_list);
        mListView.getRefreshableView().setDividerHeight(0);
        // A pull re-requests both sections from page 1 and brings the search bar back.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();
                mSearchBarController.showSearchBar();
            }
        });
        mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Loads more only when every requested page came back full. With a page size of
                // 33, page 2 is asked for once at least 33 items are held, and page 3 once at
                // least 66 are held. A short page stops further requests. queryPhoto stores the
                // next count once it sends the request.
                if (mPhotoList.get(1).second != null
                        && mPhotoList.get(1).second.size() >= mPageCount * Common.PAGE_SIZE2) {
                    queryPhoto(mPageCount + 1, null);
                }
            }
        });
        // An upward fling hides the search bar and a downward one shows it.
        mListView.setOnFlingListener(new PullToRefreshBase.OnFlingListener() {

            @Override
            public void onFling(boolean bUp) {
                if (bUp) {
                    mSearchBarController.hideSearchBar();
                } else {
                    mSearchBarController.showSearchBar();
                }
            }
        });

        // If the package lookup fails, mVersionName stays null and requests go out without a
        // version.
        try {
            PackageInfo package_info = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            mVersionName = package_info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Both sections start with null lists. The rest of the class addresses them by position, 0
        // for own photos and 1 for the stream, and replaces a section by remove and add at the
        // same index so the other keeps its place.
        mPhotoList = new ArrayList<Pair<String, List<PhotoInfo>>>();
        mPhotoList.add(new Pair<String, List<PhotoInfo>>(getString(R.string.my_photo), null));
        mPhotoList.add(new Pair<String, List<PhotoInfo>>(getString(R.string.photo_stream), null));

        // Own photos are asked for only when user info is saved; the stream is always asked for.
        UserInfo ui = Config.getInstance().getUserInfo();
        if (ui != null) {
            queryMyPhoto(ui);
        }
        queryPhoto(1, null);

        return view;
    }

    /**
     * Requests the own-photo list, whose answer arrives in onRequest as GET_MYPHOTO. Without a
     * network it shows an error and stops a running refresh indicator, but it never starts the
     * indicator itself.
     */
    private void queryMyPhoto(UserInfo ui) {
        if (!Utils.isNetworkConnect(getActivity())) {
            Utils.showError(getActivity(), ErrorCode.NETWORK_ERROR);
            if (mListView.isRefreshing()) {
                mListView.onRefreshComplete();
            }
        } else {
            // A user ID of 0 sends nothing, so no GET_MYPHOTO answer follows.
            if (ui.mUserID != 0) {
                GetMyPhotoParam param = new GetMyPhotoParam();
                param.setUserid(ui.mUserID);
                param.setAccess_token(ui.mAccessToken);
                if (mVersionName != null) {
                    param.setVersion(mVersionName);
                }
                RPCClient.getInstance().getMyPhoto(param, this);
            }
        }
    }

    /**
     * Requests one stream page of Common.PAGE_SIZE2 items, whose answer arrives in onRequest as
     * GET_PHOTO.
     */
    private void queryPhoto(int pageIndex, String key) {
        if (!Utils.isNetworkConnect(getActivity())) {
            Utils.showError(getActivity(), ErrorCode.NETWORK_ERROR);
            if (mListView.isRefreshing()) {
                mListView.onRefreshComplete();
            }
        } else {
            FlurryAgent.logEvent("ShowSearch_V3.0");
            // Page 1 starts the pull-refresh indicator and later pages show the load-more footer.
            if (pageIndex == 1) {
                mListView.setRefreshing();
            } else {
                mListView.setLoadingMore();
            }
            // Stored before the answer arrives, because onRequest reads it to choose between
            // replacing and appending, and lowers it again if the page fails.
            mPageCount = pageIndex;
            GetPhotoParam param = new GetPhotoParam();
            param.setKey(key);
            param.setUserid(Config.getInstance().getUserId());
            param.setPageindex(pageIndex);
            param.setPagesize(Common.PAGE_SIZE2);
            if (mVersionName != null) {
                param.setVersion(mVersionName);
            }
            RPCClient.getInstance().getPhoto(param, this);
        }
    }

    /**
     * Hiding the tab scrolls the list back to the top, and showing it logs an analytics event.
     * Both are skipped before the fragment is attached, and mListView is null until onCreateView
     * has run.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (getActivity() != null) {
            if (!isVisibleToUser) {
                if (mListView != null) {
                    mListView.getRefreshableView().setSelection(0);
                }
            } else {
                FlurryAgent.logEvent("ShowNew_V3.1");
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Receives every RPC answer this class asks for and handles it on the UI thread. If the
     * fragment is no longer attached to an activity, the answer is dropped.
     */
    @Override
    public void onRequest(final int resultCode, final int commandID, final int hashCode,
            final Object target) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (commandID) {
                    case RequestCode.GET_MYPHOTO:
                        // Both section requests share one refresh indicator. The first answer to
                        // arrive while it runs stops it and gets full error handling, and the
                        // second answer then takes the branch below, which acts only on success.
                        if (mListView.isRefreshing()) {
                            mListView.onRefreshComplete();
                            if (resultCode == HttpURLConnection.HTTP_OK) {
                                GetMyPhotoRes mRes = (GetMyPhotoRes) target;
                                mRes.URLDecode();
                                // Slot 0 is replaced in place so the stream stays at position 1.
                                // When getIsblack is "1", the slot gets a null list and
                                // updateAdapter receives true.
                                mPhotoList.remove(0);
                                boolean isblack = "1".equals(mRes.getIsblack());
                                mPhotoList.add(
                                        0,
                                        new Pair<String, List<PhotoInfo>>(
                                                getString(R.string.my_photo),
                                                isblack ? null
                                                        : mRes.getList()));
                                updateAdapter(isblack);
                                // The PK value is fetched for the first own photo, the same photo
                                // onPKClicked later opens.
                                if (mRes.getList().size() > 0)
                                    getPhotoPKValue(mRes.getList().get(0).getId());

                                if (mPhotoList.get(0) != null) {
                                    ((MyApplication) getActivity().getApplication())
                                    .setMyPhotosForSync(mPhotoList.get(0).second);
                                }

                            }
                            else if (resultCode == ErrorCode.INVALID_TOKEN
                            || resultCode == ErrorCode.INVALID_APPKEY) {
                                // An invalid token or app key drops the saved user info before the
                                // token error is shown.
                                Config.getInstance().removeUserInfo();
                                Toast.makeText(getActivity(),
                                        R.string.access_token_error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.network_error,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (resultCode == HttpURLConnection.HTTP_OK) {
                            // Without a running refresh, only success is handled and errors are
                            // ignored.
                            GetMyPhotoRes mRes = (GetMyPhotoRes) target;
                            mRes.URLDecode();
                            mPhotoList.remove(0);
                            boolean isblack = "1".equals(mRes.getIsblack());
                            mPhotoList.add(
                                    0,
                                    new Pair<String, List<PhotoInfo>>(getString(R.string.my_photo),
                                            isblack ? null
                                                    : mRes.getList()));
                            updateAdapter(isblack);
                            if (mRes.getList().size() > 0)
                                getPhotoPKValue(mRes.getList().get(0).getId());
                            if (mPhotoList.get(0) != null) {
                                ((MyApplication) getActivity().getApplication())
                                .setMyPhotosForSync(mPhotoList.get(0).second);
                            }
                            return;
                        }
                        break;
                    case RequestCode.GET_PHOTO:
                        // A failed further page is not held, so it is asked for again.
                        if (resultCode != HttpURLConnection.HTTP_OK && mPageCount > 1) {
                            mPageCount--;
                        }
                        if (mListView.isRefreshing()) {
                            mListView.onRefreshComplete();
                            if (resultCode == HttpURLConnection.HTTP_OK) {
                                GetPhotoRes pRes = (GetPhotoRes) target;
                                pRes.URLDecode();
                                // Page 1 replaces the stream list, while a later page is appended
                                // to the list already held. With 33 items per page, page 2 turns
                                // 33 held items into up to 66.
                                if (mPageCount == 1) {
                                    mPhotoList.remove(1);
                                    mPhotoList
                                    .add(1,
                                            new Pair<String, List<PhotoInfo>>(
                                                    getString(R.string.photo_stream),
                                                    pRes.getList()));
                                } else {
                                    mPhotoList.get(1).second.addAll(pRes.getList());
                                }
                                updateAdapter(false);
                                if (mPhotoList.get(1) != null) {
                                    ((MyApplication) getActivity().getApplication())
                                    .setWeeklyPhotosForSync(mPhotoList.get(1).second);
                                }

                            }
                            else if (resultCode == ErrorCode.INVALID_TOKEN
                            || resultCode == ErrorCode.INVALID_APPKEY) {
                                Config.getInstance().removeUserInfo();
                                Toast.makeText(getActivity(),
                                        R.string.access_token_error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.network_error,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (resultCode == HttpURLConnection.HTTP_OK) {
                            GetPhotoRes pRes = (GetPhotoRes) target;
                            pRes.URLDecode();
                            if (mPageCount == 1) {
                                mPhotoList.remove(1);
                                mPhotoList.add(1,
                                        new Pair<String, List<PhotoInfo>>(
                                                getString(R.string.photo_stream),
                                                pRes.getList()));
                            } else {
                                mPhotoList.get(1).second.addAll(pRes.getList());
                            }
                            updateAdapter(false);
                            if (mPhotoList.get(1) != null) {
                                ((MyApplication) getActivity().getApplication())
                                .setWeeklyPhotosForSync(mPhotoList.get(1).second);
                            }
                            return;
                        }
                        break;
                    // The PK value is kept for onPKClicked and shown as the adapter's PK icon. A
                    // failed request leaves the earlier value in place.
                    case RequestCode.GET_PHOTO_PK_RESULT:
                        if (resultCode == HttpURLConnection.HTTP_OK) {
                            mPhotoPKValueRes = (GetPhotoPKValueRes) target;
                            if (mAdapter != null) {
                                mAdapter.setPKIcon(mPhotoPKValueRes);
                            }
                        }
                        break;
                    }
                }
            });
        }
    }

    /**
     * Holds two title/list pairs, own photos at 0 and the stream at 1; the adapter is given this
     * same list object.
     */
    private List<Pair<String, List<PhotoInfo>>> mPhotoList;
    /**
     * Created on the first updateAdapter call, so it is null until a first answer has been
     * handled.
     */
    private WeeklyAdapter mAdapter;
    /**
     * Made once by updateAdapter and shared with the adapter for thumbnails.
     */
    private RemoteImageCache mRemoteImageCache;
    private String mVersionName;

    /**
     * Redraws the list from mPhotoList. On first use it creates the image cache and the adapter
     * and attaches the adapter to the list view; later calls hand the same list over again.
     */
    private void updateAdapter(boolean isblack) {
        if (mRemoteImageCache == null) {
            mRemoteImageCache = new RemoteImageCache(getActivity(), 1, Common.SERVER_CACHE_DIR, Common.CACHE_SIZE_DISPLAY);
        }
        if (mAdapter == null) {
            mAdapter = new WeeklyAdapter(getActivity(), mPhotoList);
            mAdapter.setRemoteImageCache(mRemoteImageCache);
            mListView.getRefreshableView().setAdapter(mAdapter);
        } else {
            mAdapter.setData(mPhotoList);
        }
        mAdapter.setOnPhotoSelectListener(FragmentWeekly.this);
        // Only true is passed on, so a later call with false leaves a flag set by an earlier call
        // unchanged.
        if (isblack) {
            mAdapter.setmIsBlack(isblack);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Scrolls to the top, starts the refresh indicator and re-requests both sections from page 1.
     * Without a network it shows a toast and stops the indicator.
     */
    private void refreshAll() { // 刷新全部
        if (Utils.isNetworkConnect(getActivity())) {
            mListView.getRefreshableView().setSelection(0);
            mListView.setRefreshing();
            UserInfo ui = Config.getInstance().getUserInfo();
            if (ui != null) {
                queryMyPhoto(ui);
            }
            queryPhoto(1, null);
        } else {
            Toast.makeText(getActivity(), R.string.err_network, Toast.LENGTH_SHORT).show();
            mListView.onRefreshComplete();
        }
    }

    /**
     * Called on the vote screen's RESULT_LOAD_NEXT. It takes the page count stored in the
     * application object and redraws from mPhotoList as it stands, while 0 leaves everything as
     * is. With a stored count of 3, the next load-more asks for page 4 once 99 items are held.
     */
    private void syncDataBack() {
        int pageCount = ((MyApplication) getActivity().getApplication()).getPageCount();
        if (pageCount != 0) {
            mPageCount = pageCount;
            updateAdapter(false);
        }
    }

    /**
     * Handles results of the screens opened from this class; the request code says which screen
     * returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Activity activity = getActivity();
        boolean needRefresh = false;
        switch (requestCode) {
        // Whatever the camera-fix screen returns, the first-camera flag is cleared and the camera
        // opens with the same extras as in onCameraSelected.
        case Common.REQUEST_CAMERA_FIX:
            FlurryAgent.logEvent("ShowCamera_V3.0");
            Config.getInstance().setFirstCamera(false);
            Intent it = new Intent(activity, ArcCamera.class);
            it.putExtra("need_auto_save", Config.getInstance().isAutoSave());
            it.putExtra("preview_fix", Config.getInstance().getPreviewFix());
            it.putExtra("capture_fix", Config.getInstance().getCaptureFix());
            it.putExtra("is_from_selfshow", true);
            activity.startActivityForResult(it, Common.REQUEST_TAKE_PHOTO);
            break;
        case Common.REQUEST_TAKE_PHOTO:
            // Going back home finishes the hosting activity and passes the same result on.
            if (resultCode == Common.RESULT_BACK_TO_HOME) {
                activity.setResult(Common.RESULT_BACK_TO_HOME);
                activity.finish();
            } else {
                // A refresh follows an upload or a sign-in done in the meantime. Both flags are
                // cleared so that the next return does not refresh again.
                if (resultCode == Common.RESULT_BACK_TO_SELFSHOW
                && ((MyApplication) getActivity().getApplication()).isUploaded()) {
                    needRefresh = true;
                    ((MyApplication) getActivity().getApplication()).setUploaded(false);
                }

                if (((MyApplication) activity.getApplication()).isLogin()) {
                    ((MyApplication) activity.getApplication()).setLogin(false);
                    needRefresh = true;
                }
                if (needRefresh) {
                    refreshAll();
                }
            }
            break;
        // After sign-in from goLogin, only own photos are re-requested. The refresh indicator is
        // started here because queryMyPhoto does not start it, and onRequest checks it to decide
        // how to handle the answer.
        case Common.FRAGMENTWEEKLY_LOGIN:
            if (resultCode == Activity.RESULT_OK) {
                mListView.getRefreshableView().setSelection(0);
                mListView.setRefreshing();
                UserInfo ui = Config.getInstance().getUserInfo();
                if (ui != null) {
                    queryMyPhoto(ui);
                }
            }
            break;
        case Common.REQUEST_LOGIN:
            if (resultCode == Activity.RESULT_OK) {
                refreshAll();
            }
            break;
        // From the vote screen, a deletion empties slot 0 and a sign-in refreshes everything. A
        // vote only redraws, and RESULT_LOAD_NEXT adopts the stored page count through
        // syncDataBack.
        case Common.REQUEST_VOTE:
            if (resultCode == Common.RESULT_DELETE) {
                if (mAdapter != null) {
                    mAdapter.deleteMyPhoto();
                }
                mPhotoList.remove(0);
                mPhotoList.add(0, new Pair<String, List<PhotoInfo>>(getString(R.string.my_photo),
                        null));
                updateAdapter(false);
            } else if (resultCode == Common.RESULT_LOGIN) {
                refreshAll();
            } else if (resultCode == Common.RESULT_VOTE) {
                updateAdapter(false);
            } else if (resultCode == Common.RESULT_LOAD_NEXT) {
                syncDataBack();
            }
            break;
        // From the search screen, a deletion or a sign-in refreshes both sections, and a vote only
        // redraws.
        case Common.REQUEST_SEARCH:
            if (resultCode == Common.RESULT_DELETE) {
                if (mAdapter != null) {
                    mAdapter.deleteMyPhoto();
                }
                refreshAll();
            } else if (resultCode == Common.RESULT_LOGIN) {
                refreshAll();
            } else if (resultCode == Common.RESULT_VOTE) {
                updateAdapter(false);
            }
            break;
        // After the PK screen returns, with any result, the PK value for the first own photo is
        // fetched again.
        case Common.FRAGMENTWEEKLY_PK:
            if (mPhotoList.get(0).second != null && mPhotoList.get(0).second.size() > 0) {
                getPhotoPKValue(mPhotoList.get(0).second.get(0).getId());
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opens the camera for a signed-in user and the sign-in screen otherwise.
     */
    @Override
    public void onCameraSelected() {
        if (!Config.getInstance().isLogin()) {
            goLogin();
        } else {
            final Activity activity = getActivity();
            // A missing SD card only shows a tip, and the camera still opens.
            if (!Utils.isSDCardAvailable()) {
                Utils.showTipInfo(activity, getString(R.string.err_no_sdcard));
            }

            // The first time on a device with a front camera, the camera-fix screen runs first,
            // and its REQUEST_CAMERA_FIX result then opens the camera.
            if (Config.getInstance().isFirstCamera() && Utils.hasFrontCamera()) {
                Intent intent = new Intent(activity, CameraFixActivity.class);
                activity.startActivityForResult(intent, Common.REQUEST_CAMERA_FIX);
            } else {
                FlurryAgent.logEvent("ShowCamera_V3.0");
                Intent it = new Intent(activity, ArcCamera.class);
                it.putExtra("need_auto_save", Config.getInstance().isAutoSave());
                it.putExtra("preview_fix", Config.getInstance().getPreviewFix());
                it.putExtra("capture_fix", Config.getInstance().getCaptureFix());
                it.putExtra("is_from_selfshow", true);
                activity.startActivityForResult(it, Common.REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Opens the vote screen at index. The photo lists go through the application object, while the
     * index, the section flag and the page count go as extras.
     */
    @Override
    public void onPhotoSelected(boolean isMyPhoto, List<PhotoInfo> myPhotoList,
    List<PhotoInfo> weeklyPhotoList, int index) {
        Activity activity = getActivity();
        ((MyApplication) activity.getApplication()).setMyPhotos(myPhotoList);
        ((MyApplication) activity.getApplication()).setWeeklyPhotos(weeklyPhotoList);
        Intent intent = new Intent(getActivity(), VoteActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("is_my_photos", isMyPhoto);
        intent.putExtra("is_my_pageCount", mPageCount);
        intent.putExtra("is_from_search", false);
        activity.startActivityForResult(intent, Common.REQUEST_VOTE);
    }

    @Override
    public void onHeaderClicked() {
    }

    /**
     * The search screen's answer comes back as REQUEST_SEARCH.
     */
    @Override
    public void onStartSearch(String key) {
        mSearchBarController.expandSearchBar();

        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("search_key", key);
        getActivity().startActivityForResult(intent, Common.REQUEST_SEARCH);
    }

    @Override
    public void onCancelSearch() {
    }

    @Override
    public void onPKClicked() { // 解决重复点击PK按钮问题
        long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
        // Clicks less than 750 ms after the last accepted one are dropped. With an accepted click
        // at 1000 ms, one at 1500 ms is ignored and one at 1800 ms passes; only accepted clicks
        // move the mark, so ignored clicks do not extend the window.
        if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
            return;
        }
        mLastClickTimePoint = mCurrentClickTimePoint;
        if (!Config.getInstance().isLogin()) {
            goLogin();
        } else {
            // With no own photos, a popup offers an upload instead of opening PK.
            if (mPhotoList.get(0).second == null || mPhotoList.get(0).second.size() == 0) {
                // The popup and its listeners are built once, and they refer to the pop field.
                if (pop == null) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    final View layout = inflater.inflate(R.layout.pop_bg_dlgpk, null);
                    pop = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, false);
                    pop.setOutsideTouchable(false);
                    pop.setFocusable(true);
                    pop.update();

                    layout.setFocusable(true);
                    layout.setFocusableInTouchMode(true);
                    // The back key closes the popup, and returning false lets the event go on.
                    layout.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && pop.isShowing()) {
                                pop.dismiss();
                            }
                            return false;
                        }
                    });
                    Button pop_pk_cancle = (Button) layout.findViewById(R.id.pop_pk_cancle);
                    pop_pk_cancle.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pop.dismiss();

                        }
                    });
                    Button pop_pk_upload = (Button) layout.findViewById(R.id.pop_pk_upload);
                    pop_pk_upload.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pop.dismiss();
                            // Upload goes through the same path as the camera button.
                            onCameraSelected();

                        }
                    });
                }
                pop.showAtLocation(mListView, Gravity.CENTER, 0, 0);
                return;
            }
            // Until a PK value has arrived, the click does nothing.
            if (mPhotoPKValueRes != null) {
                Intent intent = new Intent(getActivity(), PKEntranceActivity.class);
                if (mPhotoList.get(0).second != null && mPhotoList.get(0).second.size() > 0) {
                    intent.putExtra("photo_id", mPhotoList.get(0).second.get(0).getId());
                    // photo_path is the MD5 of the picdetail string's bytes.
                    String path = MD5Utils.getMD5(mPhotoList.get(0).second.get(0).getPicdetail().getBytes());
                    intent.putExtra("photo_path", path);
                }
                intent.putExtra("GetPhotoPKValueRes", mPhotoPKValueRes);
                // When the PK screen returns, onActivityResult requests a new PK value.
                getActivity().startActivityForResult(intent, Common.FRAGMENTWEEKLY_PK);
            }
        }
    }

    /**
     * Sends the PK value request for one photo, and the answer arrives in onRequest as
     * GET_PHOTO_PK_RESULT. Without a network it shows a toast and sends nothing.
     */
    public void getPhotoPKValue(int photoId) {
        if (!Utils.isNetworkConnect(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT)
                    .show();
        } else {
            GetPhotoPKValueParam param = new GetPhotoPKValueParam();
            param.setId(photoId);
            RPCClient.getInstance().getPhotoPKValue(param, this);
        }
    }

    /**
     * Opens sign-in flagged as coming from this fragment, and the result returns as
     * FRAGMENTWEEKLY_LOGIN.
     */
    public void goLogin() {
        Intent intent = new Intent(getActivity(), SignInActivity.class);
        intent.putExtra("is_from_fragmentWeekly", true);
        getActivity().startActivityForResult(intent, Common.FRAGMENTWEEKLY_LOGIN);
    }
}
