/*
 * Drives the Wi-Fi provisioning screen from start to result. onCreate registers for EventBus and
 * reads ssid, password and type id. initData picks a provisioning path, prepares foundMacs and
 * starts the scanAnimator loop on the Handler. Results from either path become MessageEvents, and
 * onMessageEvent then passes foundMacs to the listener, offers a retry dialog, or shows a failure
 * toast and leaves. onDestroy stops the animator and whichever provisioning task was started.
 */
package com.norratra.iot.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.entity.MessageEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs Wi-Fi provisioning for one device. Type YK-828V uses esptouchTask and every other type uses
 * smartLink. Progress text is animated while waiting, and outcomes come back as MessageEvents
 * handled in onMessageEvent.
 */
public class WifiConnectFragment extends BaseFragment implements View.OnClickListener, IEsptouchListener, OnSmartLinkListener {
    private TextView messageView;
    private ImageView cancelView;

    private String ssid;
    private String password;

    private ISmartLinker smartLink;
    private IEsptouchTask esptouchTask;

    /**
     * Set by onLinked and consumed by the next scanAnimator tick, which shows foundMac once and
     * then clears the flag.
     */
    private boolean deviceFound;
    /**
     * Counts dot-animation ticks. It is never reset, so a retry continues the dot cycle where it
     * stopped.
     */
    private int scanStep;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();
    /**
     * Holds the upper-cased addresses found in the current run; startEsptouch and startSmartLink
     * create or clear it before each run.
     */
    private Set<String> foundMacs;
    private String foundMac;

    private WifiListener listener;
    private String deviceTypeId;

    public interface WifiListener {
        void onDevicesSelected(Set<String> devices);

        void onBack();
    }

    /**
     * The listener is kept only in the field (a fragment Android recreates takes its host activity
     * instead, see onCreate). Just ssid, password and deviceTypeId go into the arguments Bundle.
     */
    public static WifiConnectFragment newInstance(String ssid, String password, String deviceTypeId, WifiListener listener) {
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putString("password", password);
        args.putString("deviceTypeId", deviceTypeId);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    //配网成功任务，状态回调
    @Override
    public void onEsptouchResultAdded(IEsptouchResult state) {
        // Only logs; the addresses are collected from the full result list in startEsptouch
        // instead.
        LogUtils.d(state.getBssid() + " is connected to the wifi");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableEventBusOnCreate();
        // The cast throws ClassCastException if the host activity does not implement WifiListener.
        if (listener == null) {
            listener = (WifiListener) getActivity();
        }
        if (getArguments() != null) {
            ssid = getArguments().getString("ssid");
            password = getArguments().getString("password");
            deviceTypeId = getArguments().getString("deviceTypeId");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The animator is removed first so its self-rescheduling loop stops touching messageView
        // once the fragment is going away.
        handler.removeCallbacks(scanAnimator);

        //smartlink，取消配网
        if (smartLink != null) {
            // Clearing the listener before stop keeps late onLinked, onCompleted or onTimeOut
            // calls from reaching this destroyed fragment.
            smartLink.setOnSmartLinkListener(null);
            smartLink.stop();
            smartLink = null;
        }

        //esptouch, 取消配网
        if (esptouchTask != null) {
            esptouchTask.interrupt();
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        messageView = (TextView) rootView.findViewById(R.id.tvMessage);
        cancelView = (ImageView) rootView.findViewById(R.id.ivCancel);
    }

    @Override
    protected void initData() {
        // deviceTypeId must be non-null here, since equalsIgnoreCase is called on it. The same
        // test in the timeout dialog chooses the retry path, so the two must stay in step.
        if (deviceTypeId.equalsIgnoreCase("YK-828V")) {
            // The BSSID comes from the shared App store and must be a String. Without a context,
            // the task is not created and no scan or animator starts.
            String bssid = (String) App.get("bssid");
            if (getContext() != null) {
                esptouchTask = new EsptouchTask(
                        ssid.getBytes(),
                        bssid.getBytes(),
                        password.getBytes(),
                        null,
                        getContext().getApplicationContext());
                esptouchTask.setEsptouchListener(this);
                startEsptouch();
            }
        } else {
            // The listener is set before start so no link callback arrives without a receiver.
            smartLink = MulticastSmartLinker.getInstance();
            smartLink.setOnSmartLinkListener(this);
            startSmartLink();
        }

        initListeners();
    }

    //配网工具，等待扫描结果
    private void startEsptouch() {
        // A retry from the timeout dialog starts again with an empty set.
        if (foundMacs == null) {
            foundMacs = new HashSet<>();
        } else {
            foundMacs.clear();
        }
        // Removing before posting keeps a single animator chain; without it, each retry would add
        // another chain and the dots would advance twice as fast.
        handler.removeCallbacks(scanAnimator);
        handler.postDelayed(scanAnimator, 600);

        //扫描回调
        Single.create(new SingleOnSubscribe<List<IEsptouchResult>>() {
            @Override
            public void subscribe(SingleEmitter<List<IEsptouchResult>> emitter) throws Exception {
                // executeForResults blocks until the task ends, so it runs on an io thread and the
                // result is delivered on the main thread.
                emitter.onSuccess(esptouchTask.executeForResults(-1));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<IEsptouchResult>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onSuccess(List<IEsptouchResult> results) {
                        if (results != null) {
                            // The first result decides for the whole list: cancelled only shows a
                            // toast, success collects every result's BSSID, and anything else
                            // counts as a timeout.
                            IEsptouchResult firstResult = results.get(0);
                            if (!firstResult.isCancelled()) {
                                if (firstResult.isSuc()) {
                                    for (IEsptouchResult result : results) {
                                        // Upper-cased like in onLinked, so one device reported in
                                        // different letter case is stored once.
                                        foundMacs.add(result.getBssid().toUpperCase());
                                    }
                                    WifiConnectFragment.this.onCompleted();
                                } else {
                                    WifiConnectFragment.this.onTimeOut();
                                }
                            } else {
                                ToastUtils.showShort(R.string.cancel);
                            }
                        } else {
                            // A null list is treated as the task failing to start and reported as
                            // buildFail, the same way onError reports an exception.
                            LogUtils.e("Create Esptouch task failed, the esptouch port could be used by other thread");
                            EventBus.getDefault().post(new MessageEvent(WifiConnectFragment.this.getClass(), "buildFail"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        EventBus.getDefault().post(new MessageEvent(WifiConnectFragment.this.getClass(), "buildFail"));
                    }
                });
    }

    //配网工具，等待扫描设备回调
    private void startSmartLink() {
        try {
            if (foundMacs == null) {
                foundMacs = new HashSet<>();
            } else {
                foundMacs.clear();
            }
            // Started before the animator is posted, so if start throws, no animator is scheduled
            // and only buildFail is posted.
            smartLink.start(context.getApplicationContext(), password, ssid);
            handler.removeCallbacks(scanAnimator);
            handler.postDelayed(scanAnimator, 600);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new MessageEvent(getClass(), "buildFail"));
        }
    }

    private Runnable scanAnimator = new Runnable() {
        @Override
        public void run() {
            // A found device interrupts the dots once: its address stays for 1200 ms, then the
            // dots resume from the current scanStep.
            if (deviceFound) {
                deviceFound = false;
                messageView.setText(getString(R.string.find_out_device_, foundMac));
                handler.postDelayed(this, 1200);
            } else {
                // scanStep % 4 gives 0 to 3 trailing dots. Ticks 0, 1, 2, 3 and 4 show none, one,
                // two, three and none again, one tick every 600 ms.
                int dots = scanStep % 4;
                StringBuilder message = new StringBuilder(context.getString(R.string.scanning_device_can_be_connected));
                for (int i = 0; i < dots; i++) {
                    message.append(".");
                }
                messageView.setText(message.toString());
                scanStep++;
                handler.postDelayed(this, 600);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_wifi_device_bridge;
    }

    @Override
    protected void initListeners() {
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == cancelView) {
            goBack();
        }
    }

    @Override
    public void onLinked(SmartLinkedModule scanResult) {
        // foundMacs already exists here because startSmartLink creates it before calling start.
        // deviceFound only drives the display; onCompleted still decides when results are handed
        // over.
        deviceFound = true;
        foundMac = scanResult.getMac().toUpperCase();
        foundMacs.add(foundMac);
    }

    /**
     * Both outcomes are posted as MessageEvents tagged with this class instead of being acted on
     * here, so they are handled on the main thread in onMessageEvent.
     */
    @Override
    public void onCompleted() {
        EventBus.getDefault().post(new MessageEvent(getClass(), "completed"));
    }

    @Override
    public void onTimeOut() {
        EventBus.getDefault().post(new MessageEvent(getClass(), "timeOut"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // EventBus delivers every MessageEvent to each subscriber, so only events tagged with this
        // class are handled here.
        if (MessageEvent.isMatchCls(getClass(), event)) {
            String operation = event.getOperation();
            switch (operation) {
                case "completed":
                    // The listener receives the foundMacs field itself, not a copy.
                    listener.onDevicesSelected(foundMacs);
                    break;
                case "timeOut":
                    showTimeoutDialog();
                    break;
                case "buildFail":
                    ToastUtils.showLong(R.string.connect_process_fail);
                    goBack();
                    break;
            }
        }
    }

    private void showTimeoutDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.dailog_device_connection_timeout, null, false);
        final TextView contentText = (TextView) contentView.findViewById(R.id.tvContent);
        final TextView yesText = (TextView) contentView.findViewById(R.id.tvYes);
        final TextView noText = (TextView) contentView.findViewById(R.id.tvNo);
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(contentView, false)
                .build();
        String message = getString(R.string.can_not_find_devcie_to_connect_continue_search);
        // The last five characters of the message are coloured red. For a 30-character message the
        // index is 25, so characters 25 to 29 are red. The string must have at least five
        // characters.
        int index = message.length() - 5;
        contentText.setText(new SpanUtils()
                .append(message.substring(0, index))
                .setForegroundColor(ContextCompat.getColor(context, R.color.black07))
                .append(message.substring(index))
                .setForegroundColor(Color.RED)
                .create());

        // Neither back nor an outside touch closes the dialog, so the user must choose between
        // retry and leave.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry chooses the path with the same type test as initData and restarts it,
                // which clears foundMacs and restarts the animator.
                if (deviceTypeId.equalsIgnoreCase("YK-828V")) {
                    startEsptouch();
                } else {
                    startSmartLink();
                }
                dialog.dismiss();
            }
        });
        noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goBack();
            }
        });
    }

    /**
     * Cancel, build failure and a declined retry all leave through here to the host's onBack.
     */
    private void goBack() {
        listener.onBack();
    }
}
