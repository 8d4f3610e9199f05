/*
 * Shows a pull-to-refresh list of motion events for the device currently selected in
 * ProfileManager, lets the user open an event's image or pick events to delete, and shows a
 * dismissible notice bar. Loading is delegated to an NVDeviceEventManager that reports back
 * through handler with loading, data, done and error messages, and each message updates the
 * adapter, the progress dialog and the empty-state views. The manager must exist before setEvents
 * and the first reset, since both call it. isListViewRefresh tells the handler whether a pull
 * gesture started the load, in which case the list's own indicator stands in for the progress
 * dialog.
 */
package com.melsatra;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsatra.adapter.DeviceEventListAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NVAppConfig;
import com.melsatra.archos.R;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.manager.NVDeviceEventManager;
import com.melsatra.manager.ProfileManager;
import com.melsatra.widget.PullListView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveListActivity extends Activity {
   private static final String TAG = "movelist";
   /**
    * Shared by every instance of this screen and built only once, from the stored AWS credentials,
    * the first time onCreate finds it null.
    */
   public static AmazonClientManager clientManager = null;
   private MoveListActivity mainActivity = null;
   DeviceEventListAdapter mAdapter = null;
   private NVDeviceNode cameraNode;
   private PullListView moveListView = null;
   private TextView editView;
   /**
    * True while the list is in delete mode; it decides whether a row tap toggles its check box or
    * opens the image.
    */
   public boolean isEditing = false;
   private PopupWindow noticeWindow;//hint Window
   /**
    * Set true by pull refresh and load more, false by the more button, delete and the first load;
    * the handler shows the progress dialog only while it is false.
    */
   boolean isListViewRefresh = false;
   View loadingView;
   /**
    * Key in the profile KVDB; a stored false hides the notice window, and a missing key counts as
    * show.
    */
   private String SHOW_NOTICE = "movelistactivity_show_notice";

   @Override protected void onStart() {
      Log.d("MyLOG", "onStart " + this);
      super.onStart();
   }

   @Override protected void onResume() {
      Log.d("MyLOG", "onResume " + this);
      super.onResume();
      // Removes all notifications posted by this app whenever the list comes to the front.
      NotificationManager notificationManager = (NotificationManager)mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancelAll();
   }

   @Override protected void onPause() {
      Log.d("MyLOG", "onPause " + this);
      // Closes the notice popup whenever the screen leaves the foreground; it is only built and
      // shown again when setEvents runs.
      if (noticeWindow != null && noticeWindow.isShowing()) {
         noticeWindow.dismiss();
      }
      super.onPause();
   }

   @Override protected void onStop() {
      Log.d("MyLOG", "onStop " + this);
      super.onStop();
   }

   @Override protected void onDestroy() {
      Log.d("MyLOG", "onDestroy " + this);
      super.onDestroy();
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mainActivity = this;
      /* set content */
      setContentView(R.layout.movelist_main_layout);
      // Without a selected device there is nothing to list, so the activity closes and skips all
      // setup, including setEvents.
      cameraNode = ProfileManager.getInstance().getCurrentDeviceNode();
      if (null == cameraNode) {
         finish();
         return;
      }
      if (null == clientManager) {
         clientManager = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(mainActivity));
      }
      // pd and manager are created before setEvents, whose listeners call manager, and before
      // reset starts the first load through handler.
      pd = new ProgressDialog(mainActivity);
      manager = new NVDeviceEventManager(handler, clientManager);
      Log.e("sdcard state", Environment.getExternalStorageState());
      // Only warns when external storage is not mounted; loading continues either way.
      if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
         NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.error_sd_unmounted_str, mainActivity).show();
      }
      setEvents();
      isListViewRefresh = false;
      manager.reset(cameraNode.deviceID);
   }

   /**
    * Runs after every handler message: an empty adapter shows the loading view together with the
    * more button, a non-empty one hides both.
    */
   private void showEmptyView() {
      if (mAdapter.isEmpty()) {
         loadingView.setVisibility(View.VISIBLE);
         showMoreButtonView(true);
      } else {
         loadingView.setVisibility(View.GONE);
         showMoreButtonView(false);
      }
   }

   /**
    * The progress bar is hidden in both branches; only the more button's visibility changes.
    */
   private void showMoreButtonView(boolean isShow) {
      if (isShow) {
         findViewById(R.id.more_btn).setVisibility(View.VISIBLE);
         findViewById(R.id.progressBar1).setVisibility(View.GONE);
      } else {
         findViewById(R.id.more_btn).setVisibility(View.GONE);
         findViewById(R.id.progressBar1).setVisibility(View.GONE);
      }
   }

   public void setEvents() {
      // title bar
      moveListView = (PullListView)findViewById(R.id.movelist_listview_id);
      editView = (TextView)findViewById(R.id.navbar_next_button_tv);
      TextView labelTextView = (TextView)findViewById(R.id.navbar_label_tv);
      editView.setText(R.string.navbar_button_delete_str);
      labelTextView.setText(R.string.navbar_label_motion_str);
      loadingView = findViewById(R.id.movelist_loading_ll);
      findViewById(R.id.more_btn).setOnClickListener(onClickListener);
      editView.setOnClickListener(onClickListener);

      // Pull down restarts from the first page through reset, pull up fetches the next page
      // through next; both mark the load as a pull so no dialog appears.
      moveListView.setPullLoadEnable(true);
      moveListView.setXListViewListener(new PullListView.IXListViewListener() {

         @Override public void onRefresh() {
            manager.reset(cameraNode.deviceID);
            isListViewRefresh = true;
         }

         public void onLoadMore() {
            manager.next(cameraNode.deviceID);
            isListViewRefresh = true;
         }
      });

      View back = findViewById(R.id.navbar_back_button_tv);
      back.setOnClickListener(new OnClickListener() {
         @Override public void onClick(View v) {
            mainActivity.finish();
         }
      });

      mAdapter = new DeviceEventListAdapter(this, cameraNode, clientManager);
      mAdapter.isDeleteMode(false);
      moveListView.setAdapter(mAdapter);
      moveListView.setOnScrollListener(new AbsListView.OnScrollListener() {

         @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
         }

         @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Every scroll callback sets the adapter's isRefreshImage flag back to true.
            mAdapter.isRefreshImage = true;
         }
      });

      moveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // row 0 is the list header and the row after the events is the list footer
            if (position > 0 && position <= mAdapter.getData().size()) {
               if (isEditing) {
                  CheckBox cb = (CheckBox)view.findViewById(R.id.movelist_item_cb);
                  cb.setChecked(!cb.isChecked());
                  // The adapter index is one less than the list position: with three events,
                  // position 3 maps to event index 2 and position 4 is the footer.
                  mAdapter.setCheckBoxCheck(position - 1);
               } else {
                  // view image
                  Intent intent = new Intent(mainActivity, CaptureShareActivity.class);
                  NVUserCredential u = NVRestFactory.getKeyManager().loadUserCredential();
                  // The path is IMAGE_PATH, the lowercased user name, the device serial number,
                  // then the event param plus .jpg; the same file name is passed separately as
                  // imagename.
                  String localPath = NVAppConfig.IMAGE_PATH + u.username.toLowerCase() + "/" + cameraNode.serialNumber + "/" + mAdapter.getData().get(position - 1).param + ".jpg";
                  intent.putExtra("imagepath", localPath);
                  intent.putExtra("imagename", mAdapter.getData().get(position - 1).param + ".jpg");
                  mainActivity.startActivity(intent);
               }
            }
         }
      });

      // overlayer
      boolean disFlag = true;
      // getBoolean throws when the key is absent or not a boolean, and the catch then keeps the
      // notice visible; a null KVDB also leaves it visible.
      try {
         JSONObject configKVDB = ProfileManager.getInstance().getKVDB();
         if (null != configKVDB) {
            disFlag = configKVDB.getBoolean(SHOW_NOTICE);
         }
         Log.i("---", "show_notice_inMoveList_act:" + disFlag);
      } catch (Exception e) {
         disFlag = true;
         e.printStackTrace();
      }
      if (disFlag) {

         // show the notice window below the title bar unless the user has hidden it
         DisplayMetrics curMetrics = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(curMetrics);
         final View anchorView;
         anchorView = findViewById(R.id.movelist_include);
         View contentView = getLayoutInflater().inflate(R.layout.movelist_window, null);
         // Spans the full display width and wraps its content height.
         noticeWindow = new PopupWindow(contentView, curMetrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
         // Tapping anywhere on the notice closes it without saving anything, so it appears again
         // the next time the screen is created.
         contentView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
               if (noticeWindow != null && noticeWindow.isShowing()) {
                  noticeWindow.dismiss();
                  Log.i("contentView", "contentView is click");
               }
            }
         });
         View hide_window_bt = contentView.findViewById(R.id.hide_window_bt);
         hide_window_bt.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
               if (noticeWindow != null && noticeWindow.isShowing()) {
                  noticeWindow.dismiss();
                  // save setting
                  try {
                     // Only the hide button stores false and saves the KVDB, so the notice stays
                     // hidden on later creations of this screen.
                     ProfileManager.getInstance().getKVDB().put(SHOW_NOTICE, false);
                     NVBusinessUtilA.saveConfigKVDB(ProfileManager.getInstance().getKVDB(), mainActivity);
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
            }
         });
         // show once the layout is idle so the anchor is attached
         Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override public boolean queueIdle() {
               noticeWindow.showAsDropDown(anchorView);
               // Returning false removes this idle handler after its first run, so the popup is
               // shown only once per setEvents call.
               return false;
            }
         });
      }
   }

   /**
    * Shows the loading view and sets the fullscreen window flag with OR; hideDownloading clears
    * only that flag with AND NOT, keeping the others.
    */
   public void showDownloading() {
      loadingView.setVisibility(View.VISIBLE);
      WindowManager.LayoutParams attrs = getWindow().getAttributes();
      attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
      getWindow().setAttributes(attrs);
   }

   public void hideDownloading() {
      loadingView.setVisibility(View.GONE);
      WindowManager.LayoutParams attrs = getWindow().getAttributes();
      attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().setAttributes(attrs);
   }

   /**
    * One handler for the more button and the delete/done button, told apart by view id.
    */
   private View.OnClickListener onClickListener = new OnClickListener() {

      @Override public void onClick(View v) {
         switch (v.getId()) {
            case R.id.more_btn:
               // refresh
               manager.reset(cameraNode.deviceID);
               // Button-started reloads leave isListViewRefresh false so the handler shows the
               // progress dialog.
               isListViewRefresh = false;
               break;
            case R.id.navbar_next_button_tv:
               // delete
               if (isEditing) {
                  // complete editing action
                  isEditing = !isEditing;
                  editView.setText(R.string.navbar_button_delete_str);
                  mAdapter.isDeleteMode(false);
                  List<NVDeviceEvent> deList = mAdapter.getDeleteList();
                  if (!deList.isEmpty()) {
                     // cloud history deleting
                     manager.delete(deList, cameraNode.deviceID);
                     isListViewRefresh = false;
                  }
               } else {
                  // First tap enters delete mode and relabels the button as done.
                  isEditing = !isEditing;
                  mAdapter.isDeleteMode(true);
                  editView.setText(R.string.navbar_button_done_str);
               }
               break;
         }
      }
   };

   NVDeviceEventManager manager;
   ProgressDialog pd;
   /**
    * Bound to the looper of the thread that built this activity, so manager messages are handled
    * where views can be changed directly.
    */
   Handler handler = new Handler() {
      public void handleMessage(android.os.Message msg) {
         switch (msg.what) {
            // Errors close the dialog and stop both pull indicators, then show the API message for
            // the NVAPIException carried in msg.obj.
            case NVDeviceEventManager.MSG_ERROR:
               dissDialog();
               moveListView.stopRefresh();
               moveListView.stopLoadMore();
               NVAPIException e = (NVAPIException)msg.obj;
               NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getAPIReturnMessage(e, mainActivity), mainActivity).show();
               break;
            case NVDeviceEventManager.MSG_LOADING:
               if (!isListViewRefresh) {
                  showDialog();
               }
               break;
            // MSG_DATA refreshes rows and closes the dialog but leaves the pull indicators
            // running; only MSG_DONE and MSG_ERROR stop them.
            case NVDeviceEventManager.MSG_DATA:
               mAdapter.notifyDataSetChanged(manager.getData());
               dissDialog();
               break;
            case NVDeviceEventManager.MSG_DONE:
               List<NVDeviceEvent> data = manager.getData();
               mAdapter.notifyDataSetChanged(data);
               moveListView.stopRefresh();
               moveListView.stopLoadMore();
               dissDialog();
               break;
         }
         // Runs for every message, including any whose what matches no case.
         showEmptyView();
      }
   };

   private void showDialog() {
      // Each loading message builds a new dialog into pd, so dissDialog acts only on the latest
      // one.
      pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
      pd.show();
   }

   private void dissDialog() {
      // Any exception from checking or cancelling the dialog is ignored.
      try {
         if (null != pd && pd.isShowing()) {
            pd.cancel();
         }
      } catch (Exception e) {
      }
   }

}
