/*
 * Shows the signed-in user's profile as a list of menu rows built from App.currentUser, and lets
 * the user change avatar, nickname, phone number, WeChat binding and password, or log out.
 * initData rebuilds the rows from the current user every time it runs. Each successful change
 * writes App.currentUser first and then calls initData so the list reflects it. Row taps are
 * dispatched by comparing row titles with string resources. Results arrive by three routes:
 * network callbacks, onActivityResult for picked photos, and EventBus messages from the WeChat
 * login and phone-binding screens.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.norratra.iot.R;
import com.norratra.iot.adapter.MenuAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.base.DialogHelper;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.MenuItem;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.User;
import com.norratra.iot.fragment.MineFragment;
import com.norratra.iot.wxapi.WXEntryActivity;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.shaohui.advancedluban.Luban;
import me.shaohui.advancedluban.OnCompressListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人信息
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private ImageView backButton;
	private TextView titleText;
	private ListView listView;
	private Button logoutButton;
	
	private MenuAdapter menuAdapter;
	/**
	 * True when an account-login user already has WeChat linked; onItemClick reads it to choose
	 * between unbinding and starting a WeChat login. initData only recomputes it for account
	 * logins, so for other login types it keeps its previous value.
	 */
	private boolean isBound = false;
	/**
	 * Set as a side effect of formatPhoneNumber, so it is current only after initData has run. It
	 * decides between the change-number and bind-number flows, and whether a password change is
	 * allowed.
	 */
	private boolean hasPhoneNumber = false;
	/**
	 * MenuAdapter is given this same list object, and initData clears and refills it in place, so
	 * later rebuilds only need notifyDataSetChanged.
	 */
	private List<MenuItem> menuItems = new ArrayList<>(6);
	private CloudApi userService = ApiService.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initView() {
		backButton = findViewById(R.id.back);
		titleText = findViewById(R.id.tvTitle);
		listView = findViewById(R.id.listView);
		logoutButton = findViewById(R.id.btnLogout);
		// Pairs with the unregister in onDestroy; onMessageEvent receives events only between the
		// two calls.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	
	@Override
	protected void initData() {
		titleText.setText(R.string.profile);
		
		// Clearing first stops the repeated initData calls made after every successful edit from
		// appending duplicate rows.
		menuItems.clear();
		menuItems.add(new MenuItem.Builder().title(getString(R.string.avatar)).picture(App.currentUser.getImageUrl()).icon(R.mipmap.ic_logout_avatar).build());
		menuItems.add(new MenuItem.Builder().title(getString(R.string.nickname)).content(App.currentUser.getNickName()).build());
		String phoneNumber = formatPhoneNumber();
		menuItems.add(new MenuItem.Builder().title(getString(R.string.mobile_phone_number)).content(phoneNumber).build());
		menuItems.add(new MenuItem());
		// The bind WeChat row is added only for account logins, so for other login types that
		// branch of onItemClick cannot be reached.
		if (App.getLoginType() == User.LOGIN_TYPE_ACCOUT) {
			isBound = App.currentUser.getIsBind() == 1;
			menuItems.add(new MenuItem.Builder().title(getString(R.string.bind_wechat)).showArrow(false).enable(isBound).build());
		}
		menuItems.add(new MenuItem.Builder().title(getString(R.string.modify_password)).content("").build());
		// The adapter is created once; later calls only notify it, because it already holds
		// menuItems.
		if (menuAdapter == null) {
			menuAdapter = new MenuAdapter(this, menuItems);
			listView.setAdapter(menuAdapter);
		} else {
			menuAdapter.notifyDataSetChanged();
		}
		
		// Runs on every rebuild; each setter replaces the previous listener rather than adding
		// another.
		initListeners();
	}
	
	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Masks the middle of the stored mobile number for display and sets hasPhoneNumber. A number
	 * longer than seven characters keeps its first three and last four characters, with one
	 * asterisk per hidden character: 13812345678 (11 chars) gives 138 + 4 stars + 5678 =
	 * 138****5678. A shorter number keeps two characters at each end, so 123456 gives 12**56. A
	 * null or empty number returns the not-bound text instead.
	 */
	private String formatPhoneNumber() {
		String phoneNumber = App.currentUser.getMobileCode();
		hasPhoneNumber = phoneNumber != null && !phoneNumber.isEmpty();
		if (!hasPhoneNumber) return getString(R.string.has_not_bound);
		StringBuilder stringBuilder = new StringBuilder();
		if (phoneNumber.length() > 7) {
			stringBuilder.append(phoneNumber.substring(0, 3));
			for (int i = 0, len = phoneNumber.length() - 7; i < len; ++i)  {
				stringBuilder.append("*");
			}
			stringBuilder.append(phoneNumber.substring(phoneNumber.length() - 4));
		} else {
			stringBuilder.append(phoneNumber.substring(0, 2));
			for (int i = 0, len = phoneNumber.length() - 4; i < len; ++i)  {
				stringBuilder.append("*");
			}
			stringBuilder.append(phoneNumber.substring(phoneNumber.length() - 2));
		}
		return stringBuilder.toString();
	}
	
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == logoutButton) {
			DialogHelper.showConfirmDialogByRes(getLayoutInflater(), R.string.log_off, R.string.certain_to_log_off, R.string.yes, R.string.no, new DialogHelper.ConfirmListener() {
				@Override
				public boolean onConfirmClick(View view) {
					// Removing the stored Authorization and userId signs the user out. The login
					// screen is started before finishAllActivities clears the existing screens.
					App.prefs.remove("Authorization");
					App.prefs.remove("userId");
					Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
					startActivity(intent);
					ActivityUtils.finishAllActivities();
					return true;
				}
			});
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are identified by title text, not by position, so a row can be omitted (as the
		// WeChat row is for non-account logins) without shifting the dispatch. Titles must
		// therefore stay distinct.
		MenuItem item = (MenuItem) parent.getItemAtPosition(position);
		String title = item.getTitle();
		if (title == null) return;
		if (getString(R.string.avatar).equals(title)) {
			showAvatarDialog();
		} else if (getString(R.string.nickname).equals(title)) {
			showNicknameDialog(item);
		} else if (getString(R.string.mobile_phone_number).equals(title)) {
			// One verification screen serves both cases; the action extra tells it whether to
			// change an existing number or bind a new one.
			Intent intent = new Intent(this, VerifyMobilePhoneNumberActivity.class);
			if (hasPhoneNumber) {
				intent.putExtra("action", "changePhoneNumber");
				startActivity(intent);
			} else {
				intent.putExtra("action", "bindPhoneNumber");
				startActivity(intent);
			}
		} else if (getString(R.string.bind_wechat).equals(title)) {
			if (isBound) {
				DialogHelper.showConfirmDialogByRes(getLayoutInflater(), R.string.un_bind, R.string.certain_to_unbind, R.string.unbind, R.string.cancel, new DialogHelper.ConfirmListener() {
					@Override
					public boolean onConfirmClick(View view) {
						// Uses openId, falling back to openid_h5 when openId is null or empty.
						String openId = (App.currentUser.getOpenId() == null || App.currentUser.getOpenId().isEmpty()) ? App.currentUser.getOpenid_h5() : App.currentUser.getOpenId();
						Disposable callbackObserver = userService.unbindWechat(openId, new NetworkErrorCallback<String, Throwable>() {
							@Override
							public void onSuccess(String data) {
								// Local state changes only after the server confirms; the rebuild
								// then sets isBound back to false through initData.
								App.currentUser.setIsBind(0);
								initData();
								ToastUtils.showLong(R.string.unbind_success);
							}
							
							@Override
							public void onError(Throwable throwable) {
								ToastUtils.showLong(R.string.unbind_fail);
							}
						});
						addDestroyDisposable(callbackObserver);
						return true;
					}
				});
			} else if (App.getLoginType() == User.LOGIN_TYPE_ACCOUT) {
				// Records this class's simple name in App.cache before starting the WeChat login.
				// onMessageEvent uses it to tell that the resulting submitWechatUserInfo event was
				// requested by this screen.
				App.cache.put("class", getClass().getSimpleName());
				WXEntryActivity.startWechatLogin(this);
			}
		} else if (getString(R.string.modify_password).equals(title)) {
			// Password change goes through phone verification, so it is refused when no number is
			// bound.
			if (hasPhoneNumber) {
				Intent intent = new Intent(this, VerifyMobilePhoneNumberActivity.class);
				intent.putExtra("action", "modifyPassword");
				startActivity(intent);
			} else {
				showToast(R.string.has_not_bind_phone_number_can_not_modify_password);
			}
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		switch (event.getOperation()) {
			case "submitWechatUserInfo":
				// Acts only when App.cache names this class. It removes the marker before the
				// request, so a later event is ignored unless a new WeChat login sets it again.
				String className = (String) App.cache.get("class");
				if (getClass().getSimpleName().equals(className)) {
					App.cache.remove("class");
					String code = event.getStrVal();
					// The WeChat code is checked with an empty password. A null map means the
					// binding succeeded; otherwise its errorCode and identify are passed on to
					// BindWechatActivity.
					Disposable callbackObserver = userService.checkAccountBind(code, App.getLoginType(), "", new ResultCallbackAdapter<Map<String, String>, Void>() {
						@Override
						public void onSuccess(Map<String, String> data) {
							if (data == null) {
								onBindSuccess();
							} else {
								String errorCode = data.get("errorCode");
								String identify = data.get("identify");
								openBindWechat(errorCode, identify);
							}
						}
						
						@Override
						public void onError(Void aVoid) {
							super.onError(aVoid);
							ToastUtils.showLong(R.string.bind_fail);
						}
					});
					addDestroyDisposable(callbackObserver);
				}
				break;
			// Posted by ResetPasswordActivity.onPhoneNumberBound after a phone number is bound.
			case "onBindSuccess":
				onBindSuccess();
				break;
			// Rebuilds the rows from App.currentUser whenever this operation is posted.
			case "profileActivityUpdateUserInfo":
				initData();
				break;
		}
	}
	
	private void showNicknameDialog(MenuItem item) {
		// The limit of 12 passed here matches the {1,12} bound in the pattern below.
		DialogHelper.showInputDialog(getLayoutInflater(), R.string.modify_nickname, R.string.please_input_your_nickname, item.getContent(), 12, R.string.confirm, R.string.cancel, new DialogHelper.InputTextProvider() {
			@Override
			public String getText(View inputText) {
				// Validates the trimmed input and starts the update. Blank input returns a single
				// space and a pattern mismatch returns an error message; only a valid name is
				// sent, and then an empty string is returned.
				String content = ((EditText) inputText).getText().toString().trim();
				if (content.isEmpty()) return " ";
				// Accepts 1 to 12 word characters or CJK ideographs (U+4E00 to U+9FA5), and the
				// lookbehind rejects a trailing underscore: "ab_c" passes, while "abc_" and "a b"
				// fail.
				if (!RegexUtils.isMatch("^[\\w\\u4e00-\\u9fa5]{1,12}(?<!_)$", content)) {
					return getString(R.string.maybe_contains_special_symbol_retry_please);
				}
				Disposable callbackObserver = userService.updateNickName(content, new ResultCallbackAdapter<String, Throwable>() {
					@Override
					public void onSuccess(String nickName) {
						// Stores the name the server returns, not the typed text, then tells
						// MineFragment to refresh its copy of the user.
						App.currentUser.setNickName(nickName);
						initData();
						MessageEvent event = new MessageEvent(MineFragment.class, "updateUserInfo");
						EventBus.getDefault().post(event);
					}
				});
				addDestroyDisposable(callbackObserver);
				return "";
			}
		});
	}
	
	private void showAvatarDialog() {
		DialogHelper.showBottomPhotoPicker(getLayoutInflater(), new DialogHelper.ConfirmListener() {
			@Override
			public boolean onConfirmClick(View view) {
				// Both sources crop to a 1:1 square, and the gallery also requests a 200x200 crop.
				// Request codes 1 (camera) and 2 (gallery) are the only ones onActivityResult
				// accepts, so the two must stay in step.
				if (view.getId() == R.id.tvCapture) {
					PictureSelector.create(ProfileActivity.this)
							.openCamera(PictureMimeType.ofImage())
							.selectionMode(1)
							.enableCrop(true)
							.scaleEnabled(true)
							.withAspectRatio(1, 1)
							.forResult(1);
				} else if (view.getId() == R.id.tvGallery) {
					PictureSelector.create(ProfileActivity.this)
							.openGallery(PictureMimeType.ofImage())
							.selectionMode(1)
							.enableCrop(true)
							.scaleEnabled(true)
							.withAspectRatio(1, 1)
							.cropWH(200, 200)
							.forResult(2);
				}
				return true;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and other request codes are left to the superclass.
		if (resultCode == RESULT_OK && (requestCode == 1 || requestCode == 2)) {
			List<LocalMedia> results = PictureSelector.obtainMultipleResult(data);
			// Single selection was requested, so only the first result is used.
			LocalMedia localMedia = results.get(0);
			// Picks the most processed file available: the compressed copy, then the cropped one,
			// then the original.
			String path;
			if (localMedia.isCompressed()) {
				path = localMedia.getCompressPath();
				LogUtils.d("compressed>>" + path);
			} else if (localMedia.isCut()) {
				path = localMedia.getCutPath();
				LogUtils.d("cut>>" + path);
			} else {
				path = localMedia.getPath();
				LogUtils.d("origin>>" + path);
			}
			// Whichever file was chosen is compressed again, capped at 200x200, before upload.
			Luban.compress(this, new File(path))
					.setMaxSize(300)
					.setMaxWidth(200)
					.setMaxHeight(200)
					.putGear(4)
					.launch(new OnCompressListener() {
						@Override
						public void onSuccess(File file) {
							LogUtils.d(file.length());
							// On upload success the returned URL becomes the user's image URL, the
							// list is rebuilt and MineFragment is told to refresh.
							Disposable callbackObserver = userService.uploadAvatar(file, new NetworkErrorCallback<String, Throwable>() {
								@Override
								public void onSuccess(String fileUrl) {
									ToastUtils.showLong(R.string.upload_success);
									App.currentUser.setImageUrl(fileUrl);
									initData();
									MessageEvent event = new MessageEvent(MineFragment.class, "updateUserInfo");
									EventBus.getDefault().post(event);
								}
								
								@Override
								public void onError(Throwable throwable) {
									ToastUtils.showLong(R.string.upload_fail);
								}
							});
							addDestroyDisposable(callbackObserver);
						}
						
						@Override
						public void onError(Throwable throwable) {
							showToast(R.string.compress_fail);
						}
						
						@Override
						public void onStart() {
						}
					});
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_profile;
	}
	
	/**
	 * Takes errorCode before identify, the reverse of ResetPasswordActivity.openBindWechat.
	 * String.valueOf turns a null errorCode into the text "null".
	 */
	public void openBindWechat(String errorCode, String identify) {
		Intent intent = new Intent(this, BindWechatActivity.class);
		intent.putExtra("identify", identify);
		intent.putExtra("errorCode", String.valueOf(errorCode));
		startActivity(intent);
	}
	
	/**
	 * Called both after the WeChat binding check and on the onBindSuccess event from phone
	 * binding. For account logins it marks WeChat as bound and rebuilds; for WeChat logins it only
	 * rebuilds. The success toast shows for every login type.
	 */
	public void onBindSuccess() {
		if (App.getLoginType() == User.LOGIN_TYPE_ACCOUT) {
			App.currentUser.setIsBind(1);
			initData();
		} else if (App.getLoginType() == User.LOGIN_TYPE_WECHAT) {
			initData();
		}
		ToastUtils.showLong(R.string.bind_success);
	}
}
